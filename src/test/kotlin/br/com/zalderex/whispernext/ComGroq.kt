package br.com.zalderex.whispernext

import com.sun.net.httpserver.HttpServer
import groq.GroqStub
import org.junit.After
import org.junit.Before

/** Sobe o stand-in de stubs/groq a cada teste e aponta o Ditado para ele. */
abstract class ComGroq {

    lateinit var groq: HttpServer

    @Before
    fun subir() {
        groq = GroqStub.iniciar(0, "chave-certa")
        System.setProperty("groq.url", "http://127.0.0.1:${groq.address.port}/openai/v1")
    }

    @After
    fun descer() = groq.stop(0)
}
