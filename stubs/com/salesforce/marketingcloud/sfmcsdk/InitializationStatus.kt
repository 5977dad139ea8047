// Stand-in for the Marketing Cloud SDK's initialization status, as handed to the configure callback.
package com.salesforce.marketingcloud.sfmcsdk

class InitializationStatus(val status: Status, val message: String) {
    enum class Status { SUCCESS, FAILURE }
}
