/*
 * Bundles a Boolean status flag with a response value of any non-null type.
 */
package com.dd.thawab.appCore

data class requestCompletionHandler
    (val responseStatus:Boolean,val response:Any)
