package br.com.zalderex.whispernext

import android.Manifest
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun guardaOQueDitadoEOServicoLeem() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = tela.get()
        assertEquals("Ajustes do ditado", a.title)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        val atalho = a.requireViewById<Button>(R.id.atalho)

        a.requireViewById<EditText>(R.id.chave).setText("  gsk_teste ")
        a.requireViewById<EditText>(R.id.correcoes).setText("vc=você\nq = que")
        a.requireViewById<Switch>(R.id.correcao_ia).performClick()
        atalho.performClick()
        val meta = KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON
        for (acao in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            a.dispatchKeyEvent(KeyEvent(0, 0, acao, KeyEvent.KEYCODE_SHIFT_LEFT, 0, meta))
            a.dispatchKeyEvent(KeyEvent(0, 0, acao, KeyEvent.KEYCODE_D, 0, meta))
        }
        tela.pause().stop().destroy()

        val p = Ajustes.prefs(a)
        assertEquals("gsk_teste", Ajustes.chave(a))
        assertEquals("vc=você\nq = que", p.getString(Ajustes.CORRECOES, null))
        assertTrue(p.getBoolean(Ajustes.CORRECAO_IA, false))
        assertTrue(p.getBoolean(Ajustes.BOLHA_LIGADA, false))
        assertEquals(KeyEvent.KEYCODE_D, p.getInt(Ajustes.ATALHO_TECLA, 0))
        assertEquals(5, p.getInt(Ajustes.ATALHO_META, 0))
    }
}
