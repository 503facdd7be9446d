package br.com.zalderex.whispernext

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** O serviço como o Android o liga, com o stand-in de stubs/groq. */
@RunWith(RobolectricTestRunner::class)
class SincroAcessibilidadeTest : ComGroq() {

    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = Ajustes.prefs(ctx)
    private fun rodar(tempo: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tempo))

    private fun ligar() = Robolectric.setupService(SincroAcessibilidade::class.java).also {
        ReflectionHelpers.callInstanceMethod<Unit>(it, "onServiceConnected")
        rodar()
    }

    private fun bolha(s: SincroAcessibilidade) = ReflectionHelpers.getField<BolhaView?>(s, "bolha")

    private fun tocar(b: BolhaView, acao: Int, x: Float = 10f) =
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, x, x, 0))

    // Um toque grava, as palavras fazem as vezes do microfone, outro toque manda transcrever
    private fun ditar(b: BolhaView, falado: String) {
        tocar(b, MotionEvent.ACTION_DOWN)
        tocar(b, MotionEvent.ACTION_UP)
        assertEquals(BolhaView.Estado.GRAVANDO, b.estado)
        File(ctx.cacheDir, "ditado_bolha.m4a").writeText(falado)
        rodar(500)
        tocar(b, MotionEvent.ACTION_DOWN)
        tocar(b, MotionEvent.ACTION_UP)
        repeat(1000) { if (b.estado == BolhaView.Estado.TRANSCREVENDO) Thread.sleep(10).also { rodar() } }
    }

    @Test
    fun bolha() {
        prefs.edit().putInt(Ajustes.BOLHA_DX, 30).putInt(Ajustes.BOLHA_DY, 40).commit()
        val s = ligar()
        val b = bolha(s)!!
        val lp = b.layoutParams as WindowManager.LayoutParams
        assertTrue(b.isAttachedToWindow)
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, lp.type)
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, lp.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        assertEquals(30 to 40, lp.x to lp.y)

        tocar(b, MotionEvent.ACTION_DOWN)
        tocar(b, MotionEvent.ACTION_MOVE, 110f)
        tocar(b, MotionEvent.ACTION_UP, 110f)
        assertEquals(130 to 140, prefs.getInt(Ajustes.BOLHA_DX, 0) to prefs.getInt(Ajustes.BOLHA_DY, 0))
        assertEquals(BolhaView.Estado.PRONTA, b.estado)

        prefs.edit().putBoolean(Ajustes.BOLHA_LIGADA, false).commit()
        rodar()
        assertNull(bolha(s))
        assertFalse(b.isAttachedToWindow)
    }

    @Test
    fun ditadoPorToqueVaiParaOCampoEmFoco() {
        prefs.edit().putString(Ajustes.CHAVE_GROQ, "chave-certa").putString(Ajustes.CORRECOES, "vc=você").commit()
        val s = ligar()
        val campo = AccessibilityNodeInfo.obtain().apply { isFocused = true }
        shadowOf(s).setRootInActiveWindow(AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(campo) })
        val b = bolha(s)!!
        ditar(b, "vc  chegou")
        assertEquals(BolhaView.Estado.PRONTA, b.estado)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_PASTE), shadowOf(campo).performedActions)
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Você chegou ", clip.getItemAt(0).text)
    }

    @Test
    fun atalhoAlternaEConsome() {
        prefs.edit().putBoolean(Ajustes.BOLHA_LIGADA, false).commit()
        val s = ligar()
        fun tecla(acao: Int, meta: Int) = ReflectionHelpers.callInstanceMethod<Boolean>(s, "onKeyEvent",
            ClassParameter.from(KeyEvent::class.java, KeyEvent(0, 0, acao, KeyEvent.KEYCODE_Q, 0, meta)))
        assertFalse(tecla(KeyEvent.ACTION_DOWN, 0))
        assertFalse(Gravador.gravando)
        assertTrue(tecla(KeyEvent.ACTION_DOWN, KeyEvent.META_CTRL_ON))
        assertTrue(tecla(KeyEvent.ACTION_UP, KeyEvent.META_CTRL_ON))
        assertTrue(Gravador.gravando)
        // Curta demais: para sem mandar nada
        tecla(KeyEvent.ACTION_DOWN, KeyEvent.META_CTRL_ON)
        assertFalse(Gravador.gravando)
    }

    @Test
    fun semChaveAvisaEFicaEmErro() {
        val b = bolha(ligar())!!
        ditar(b, "oi")
        assertEquals(BolhaView.Estado.ERRO, b.estado)
        assertEquals("Falta a chave Groq. Abra o app Sincro Tools.", ShadowToast.getTextOfLatestToast())
    }
}
