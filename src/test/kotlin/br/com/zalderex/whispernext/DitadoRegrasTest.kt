package br.com.zalderex.whispernext

import org.junit.Assert.assertEquals
import org.junit.Test

/** Regras do dicionário de correções e da formatação. */
class DitadoRegrasTest {

    @Test
    fun aplicarCorrecoes() {
        // Palavra inteira, qualquer caixa
        assertEquals("você e vcs, pãozinho", Ditado.aplicarCorrecoes("VC e vcs, pãozinho", "vc = você\npão=pães"))
        // Ordem alfabética, sobre o resultado corrente
        assertEquals("c", Ditado.aplicarCorrecoes("a", "b=c\na=b"))
        // '=' no lado direito; '$' e '\' literais; linhas ruins caem
        assertEquals("x=y R$1\\2", Ditado.aplicarCorrecoes("igual preco", "igual=x=y\npreco=R$1\\2\nsem sinal\n=nada"))
    }

    @Test
    fun formatar() {
        assertEquals("Olá mundo\tsim ", Ditado.formatar("  olá    mundo\tsim  "))
        assertEquals("", Ditado.formatar("   "))
    }
}
