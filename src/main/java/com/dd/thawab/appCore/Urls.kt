/*
 * Holds the absolute addresses the app calls: web pages, REST endpoints under one API base, and
 * two nearby-places search addresses. Every value is fixed inside a single init block, where a
 * literal is assigned first and then overwritten by a value built from SiteUrl, which may come
 * from the JVM system property thawab.siteUrl. The setters are private, so nothing outside the
 * object can change a value once it has been built. Other code can only read the strings and add
 * its own query strings or request bodies.
 */
package com.dd.thawab.appCore

/**
 * Kotlin creates the singleton and runs init on the first access to any member, so the system
 * property is read at that moment and later changes to it are not seen.
 */
object Urls {
    var SiteUrl: String
        private set
    var ApiURL: String
        private set
    /**
     * A web page rather than an API endpoint, so it is built from SiteUrl, not ApiURL.
     */
    var termsAndConditionsWebURL: String
        private set
    var bankAccountsWebURL: String
        private set
    var getSiteSettingsAPI: String
        private set
    var getContactUsAPI: String
        private set
    var getStoreCountriesAPI: String
        private set
    var getOrederDetailsAPI: String
        private set
    var getUploadRecietAPI: String
        private set
    var rateOrderAPI: String
        private set
    var getOrderLogAPI: String
        private set
    var updateUserStoreCountryAPI: String
        private set
    var getSliderImagesAPI: String
        private set
    var getDashboardListAPI: String
        private set
    var getStaticPageAPI: String
        private set
    var loginUserAPI: String
        private set
    var logoutUserAPI: String
        private set
    var registerUserAPI: String
        private set
    var updateAccountAPI: String
        private set
    var forgetPasswordAPI: String
        private set
    var confirmationCodeAPI: String
        private set
    var reSendConfirmationCodeAPI: String
        private set
    var getNationalitiesAPI: String
        private set
    var getBranchesListAPI: String
        private set
    /**
     * Holds the same address as getDashboardListAPI, because both are built from
     * "dashboard/index".
     */
    var dashboard: String
        private set
    var getPaymentMethodsAPI: String
        private set
    var getBanksListAPI: String
        private set
    var addCouponAPI: String
        private set
    var createOrderAPI: String
        private set
    var addCartAPI: String
        private set
    var totalCartPriceAPI: String
        private set
    var checkCartExistAPI: String
        private set
    var mainCategoriesAPI: String
        private set
    var getProductsAPI: String
        private set
    var getPlacesAPI: String
        private set
    var getPartnerListApi: String
        private set
    var getExpiationReasonsApi: String
        private set
    var getUserShoppingCartApi: String
        private set
    var deleteFromShoppingCartApi: String
        private set
    /**
     * Ends in "?" so a caller can append query parameters directly; this address and the next one
     * do not depend on SiteUrl or the system property.
     */
    var getGoogleNearByPlacesAPI: String
        private set
    var getGoogleNearByPlacesAPIfromServer: String
        private set


    /**
     * Runs top to bottom; none of the properties above has an initializer, so each one must be
     * assigned here before init ends or the object would not compile.
     */
    init {

        // Every property assigned in this first block is assigned again further down, so only the
        // later values survive init; editing a literal here alone changes nothing.
        ApiURL="https://store.example/api/"
        // Reads the JVM system property and falls back to the default address when it is unset.
        SiteUrl=System.getProperty("thawab.siteUrl", "https://store.example/")
        addCartAPI = "https://store.example/api/user_shopping_cart/index"
        addCouponAPI = "https://store.example/api/add_coupon_code/index"
        bankAccountsWebURL = "https://store.example/Page_Details/5"
        checkCartExistAPI = "https://store.example/api/check_cart_exist/index"
        confirmationCodeAPI = "https://store.example/api/confirmation_code/index"
        createOrderAPI = "https://store.example/api/create_order/index"
        dashboard = "https://store.example/api/dashboard/index"
        deleteFromShoppingCartApi = "https://store.example/api/delete_from_shopping_cart/index"
        forgetPasswordAPI = "https://store.example/api/forget_password/index"
        getBanksListAPI = "https://store.example/api/bank_accounts/index"
        getBranchesListAPI = "https://store.example/api/locator/get_branch_list"
        getContactUsAPI = "https://store.example/api/contact_us"
        getDashboardListAPI = "https://store.example/api/dashboard/index"
        getExpiationReasonsApi = "https://store.example/api/Expiation_reasons"
        getGoogleNearByPlacesAPI = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?"
        getGoogleNearByPlacesAPIfromServer = "https://mapsproxy.example/maps.php?"
        getNationalitiesAPI = "https://store.example/api/registration_countries/index"
        getOrderLogAPI = "https://store.example/api/follow_orders/index"
        getOrederDetailsAPI = "https://store.example/api/order_details/index"
        getPartnerListApi = "https://store.example/api/partners"
        getPaymentMethodsAPI = "https://store.example/api/payment_methods/index"
        getPlacesAPI = "https://store.example/api/places"
        getProductsAPI = "https://store.example/api/products"
        getSiteSettingsAPI = "https://store.example/api/client_site_setting"
        getSliderImagesAPI = "https://store.example/api/slider/index"
        getStaticPageAPI = "https://store.example/api/static_pages/index"
        getStoreCountriesAPI = "https://store.example/api/countries/index"
        getUploadRecietAPI = "https://store.example/api/order_details/upload_bank_statement"
        getUserShoppingCartApi = "https://store.example/api/get_user_shopping_cart"
        loginUserAPI = "https://store.example/api/login/index"
        logoutUserAPI = "https://store.example/api/logout/index"
        mainCategoriesAPI = "https://store.example/api/categories/index"
        rateOrderAPI = "https://store.example/api/order_details/rate_order"
        reSendConfirmationCodeAPI = "https://store.example/api/confirmation_code/send_code"
        registerUserAPI = "https://store.example/api/register/index"
        termsAndConditionsWebURL = "https://store.example/Page_Details/4"
        totalCartPriceAPI = "https://store.example/api/shopping_cart_total_price/index"
        updateAccountAPI = "https://store.example/api/update_profile_data/index"
        updateUserStoreCountryAPI = "https://store.example/api/countries/update_user_country"



        // Endpoints are rebuilt from the site and API base addresses
        SiteUrl = System.getProperty("thawab.siteUrl", "https://store.example/")
        // ApiURL has to be rebuilt before the endpoints below, because each of them concatenates
        // its current value.
        ApiURL = SiteUrl + "api/"
        termsAndConditionsWebURL = SiteUrl + "Page_Details/4"
        bankAccountsWebURL = SiteUrl + "Page_Details/5"
        // Paths are appended with no leading slash and rely on ApiURL's trailing one; some end in
        // "/index" and some do not, and each is kept exactly as written.
        getSiteSettingsAPI = ApiURL + "client_site_setting"
        getContactUsAPI = ApiURL + "contact_us"
        getStoreCountriesAPI = ApiURL + "countries/index"
        getOrederDetailsAPI = ApiURL + "order_details/index"
        getUploadRecietAPI = ApiURL + "order_details/upload_bank_statement"
        rateOrderAPI = ApiURL + "order_details/rate_order"
        getOrderLogAPI = ApiURL + "follow_orders/index"
        updateUserStoreCountryAPI = ApiURL + "countries/update_user_country"

        getSliderImagesAPI = ApiURL + "slider/index"
        getDashboardListAPI = ApiURL + "dashboard/index"
        getStaticPageAPI = ApiURL + "static_pages/index"
        loginUserAPI = ApiURL + "login/index"
        logoutUserAPI = ApiURL + "logout/index"
        registerUserAPI = ApiURL + "register/index"
        updateAccountAPI = ApiURL + "update_profile_data/index"
        forgetPasswordAPI = ApiURL + "forget_password/index"
        confirmationCodeAPI = ApiURL + "confirmation_code/index"
        reSendConfirmationCodeAPI = ApiURL + "confirmation_code/send_code"
        getNationalitiesAPI = ApiURL + "registration_countries/index"
        getBranchesListAPI = ApiURL + "locator/get_branch_list"
        dashboard=ApiURL + "dashboard/index"
        getPaymentMethodsAPI=ApiURL + "payment_methods/index"
        getBanksListAPI=ApiURL + "bank_accounts/index"
        addCouponAPI=ApiURL + "add_coupon_code/index"
        createOrderAPI=ApiURL + "create_order/index"
        addCartAPI= ApiURL + "user_shopping_cart/index"
        totalCartPriceAPI= ApiURL + "shopping_cart_total_price/index"
        checkCartExistAPI=ApiURL + "check_cart_exist/index"
        mainCategoriesAPI=ApiURL + "categories/index"
        getProductsAPI=ApiURL + "products"
        getPlacesAPI=ApiURL + "places"
        getPartnerListApi=ApiURL + "partners"
        getExpiationReasonsApi=ApiURL + "Expiation_reasons"
        getUserShoppingCartApi=ApiURL + "get_user_shopping_cart"

        deleteFromShoppingCartApi=ApiURL + "delete_from_shopping_cart/index"

        // These two are assigned the same literals as in the first block, so they stay tied to
        // external hosts whatever SiteUrl is.
        getGoogleNearByPlacesAPI="https://maps.googleapis.com/maps/api/place/nearbysearch/json?"
        getGoogleNearByPlacesAPIfromServer="https://mapsproxy.example/maps.php?"
    }
}
