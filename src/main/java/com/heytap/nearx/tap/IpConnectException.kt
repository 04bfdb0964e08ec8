/*
 * An IOException that also carries the last IP tried and the connect start and end times. These
 * are set after construction through the setters, and getMessageWithIp appends the IP to the
 * message.
 */
package com.heytap.nearx.tap

import java.io.IOException

/**
 * @Description:util for ConnectExceptionMapper
 */
class IpConnectException: IOException {

    /**
     * Stays null until setLastConnectIp is called, and then getMessageWithIp prints it as "null".
     */
    var lastConnectedIp: String? = null
        private set
    var connectStartTime = 0L
        private set
    var connectEndTime = 0L
        private set

    constructor():super()

    constructor(message:String) : super(message)

    constructor(message:String, cause:Throwable):super(message, cause)

    constructor(cause: Throwable):super(cause)

    fun setConnectTimes(connectStartTime: Long, connectEndTime: Long){
        this.connectStartTime = connectStartTime
        this.connectEndTime = connectEndTime
    }
    fun setLastConnectIp(lastConnectedIp: String?){
        this.lastConnectedIp = lastConnectedIp
    }

    /**
     * When the exception is built only from a cause, super.message is the cause's toString.
     */
    fun getMessageWithIp(): String{
        return String.format("%s last connected Ip:%s", super.message, lastConnectedIp)

    }
}
