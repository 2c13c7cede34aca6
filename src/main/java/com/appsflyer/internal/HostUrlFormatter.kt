/*
 * Fills the template's first two placeholders with the SDK host prefix, then the host name.
 */
package com.appsflyer.internal

import com.appsflyer.AppsFlyerLib

class HostUrlFormatter : UrlTemplateFormatter {
    override fun format(template: String): String {
        return String.format(template,
            AppsFlyerLib.getInstance().getHostPrefix(),
            SdkServices.getInstance().hostName
        )
    }
}
