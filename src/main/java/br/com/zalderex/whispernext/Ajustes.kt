package br.com.zalderex.whispernext

import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent

/**
 * Ajustes do teclado, guardados em SharedPreferences. A chave da API é
 * devolvida sem espaços nas pontas.
 */
object Ajustes {

    /**
     * Every ajuste below is stored in this one private file.
     */
    const val PREFS = "sincro_teclado"

    const val CHAVE_GROQ = "api_key_groq"
    const val CORRECAO_IA = "correcao_ia"
    const val CORRECOES = "correcoes"

    // Atalho de teclado e bolha flutuante
    const val ATALHO_TECLA = "atalho_tecla"
    const val ATALHO_META = "atalho_meta"
    const val BOLHA_LIGADA = "bolha_ligada"
    const val BOLHA_DX = "bolha_dx"
    const val BOLHA_DY = "bolha_dy"

    // Atalho padrão: Ctrl+Q
    const val TECLA_PADRAO = KeyEvent.KEYCODE_Q
    /**
     * Must keep matching META_CTRL.
     */
    const val META_PADRAO = 1      // META_CTRL
    /**
     * Distinct powers of two, so a combination like Ctrl+Shift (1 or 4 = 5) stays unambiguous.
     */
    const val META_CTRL = 1
    const val META_ALT = 2
    const val META_SHIFT = 4
    const val META_WIN = 8

    /** Os modificadores de uma tecla como bits META_*. */
    fun meta(e: KeyEvent): Int =
        (if (e.isCtrlPressed) META_CTRL else 0) or (if (e.isAltPressed) META_ALT else 0) or
            (if (e.isShiftPressed) META_SHIFT else 0) or (if (e.isMetaPressed) META_WIN else 0)

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key yields "".
     */
    fun chave(ctx: Context): String =
        prefs(ctx).getString(CHAVE_GROQ, "")?.trim().orEmpty()
}
