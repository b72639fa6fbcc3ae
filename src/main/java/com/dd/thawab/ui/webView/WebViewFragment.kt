package com.dd.thawab.ui.webView

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.dd.thawab.R
import com.dd.thawab.appCore.showLoadingDialog

import org.jetbrains.anko.indeterminateProgressDialog

class WebViewFragment : Fragment() {

    /**
     * Read at view creation to pick the page and the toolbar title, so it must be set before the
     * fragment's view is created. When null (as after the fragment is recreated), no page is
     * loaded, the loading dialog is dismissed at once and the title is left unchanged.
     */
    var openUrlString: String? = null

    lateinit var progressLoader: ProgressDialog
    lateinit var rootView: View
    companion object {
        fun newInstance() =
            WebViewFragment()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // A new dialog is made each time the view is created. onPageFinished, or onDestroyView
        // when the view goes first, passes it to showLoadingDialog with false.
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))

        rootView = inflater.inflate(R.layout.fragment_web_view, container, false)
        rootView.findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        openUrlString?.let {
            rootView.findViewById<WebView>(R.id.webview).loadUrl(it)
        } ?: showLoadingDialog(false, progressLoader)


        rootView.findViewById<WebView>(R.id.webview).webViewClient = object: WebViewClient()
        {
            override fun onPageFinished(view: WebView, url: String) {

                showLoadingDialog(false, progressLoader)

            }

            // Returning false lets the WebView load the link itself; true cancels the load.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Blocks further navigation while the opened page is a Snapchat link
                return openUrlString!!.contains("snapchat")
            }
        }




        return rootView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Only exact matches on these two addresses change the title; any other address keeps the
        // current title.
        if (openUrlString ==  "https://charity.example/Page_Details/7")
            (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.our_vision);
        else if (openUrlString ==  "https://charity.example/Page_Details/6")
            (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.how_to_use);
    }

    override fun onDestroyView() {
        super.onDestroyView()
        showLoadingDialog(false, progressLoader)
    }

}
