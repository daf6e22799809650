// STAND-IN for the SMS gateway and the e-mail gateway: nothing is sent. Each code is written to the
// server's log (stdout) and kept as the last code for its phone or address, which
// StubServer.lastCode reads.
package com.fenranix.stub.server

import java.util.concurrent.ConcurrentHashMap

class CodeGateway {
    private val sent = ConcurrentHashMap<String, String>()

    fun send(channel: String, to: String, code: String) {
        sent[to] = code
        println("[$channel stand-in] to $to: 验证码 $code，5 分钟内有效")
    }

    fun last(to: String): String? = sent[to]
}
