package br.com.zalderex.whispernext

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Ditado.processar contra o stand-in de stubs/groq. */
@RunWith(RobolectricTestRunner::class)
class DitadoGroqTest : ComGroq() {

    private val ctx = RuntimeEnvironment.getApplication()
    private fun ajustar(chave: String, ia: Boolean = false, correcoes: String = "") =
        Ajustes.prefs(ctx).edit().putString(Ajustes.CHAVE_GROQ, chave)
            .putBoolean(Ajustes.CORRECAO_IA, ia).putString(Ajustes.CORRECOES, correcoes).commit()

    private fun gravacao(falado: String) = File(ctx.cacheDir, "ditado.m4a").apply { writeText(falado) }

    private fun erro(arquivo: File) =
        assertThrows(DitadoErro::class.java) { Ditado.processar(ctx, arquivo) }.mensagem

    @Test
    fun ditadoComCorrecoesEIa() {
        ajustar(" chave-certa ", ia = true, correcoes = "vc=você\nq = que")
        val r = Ditado.processar(ctx, gravacao("vc sabe q  eu vim"))
        assertEquals("Você sabe que eu vim. ", r.texto)
        assertFalse(r.iaFalhou)
    }

    @Test
    fun erros() {
        val f = gravacao("oi")
        ajustar("chave-errada")
        assertEquals("Chave Groq inválida", erro(f))
        // IA que falha devolve null: processar fica com o texto e marca iaFalhou
        assertNull(Ditado.corrigir(ctx, "oi", "chave-errada"))
        // Transcrição em branco: "" sem passar pela IA
        ajustar("chave-certa", ia = true)
        val r = Ditado.processar(ctx, gravacao("  "))
        assertEquals("", r.texto)
        assertFalse(r.iaFalhou)

        groq.stop(0)
        assertNull(Ditado.corrigir(ctx, "oi", "chave-certa"))
        assertEquals("Sem internet ou a Groq não respondeu", erro(f))
        ajustar("  ")
        assertTrue(erro(f).startsWith("Falta a chave Groq"))
    }
}
