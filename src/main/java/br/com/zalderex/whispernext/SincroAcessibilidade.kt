package br.com.zalderex.whispernext

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Serviço de acessibilidade do ditado: a bolha flutuante e o atalho de teclado gravam, o
 * [Ditado] processa e o texto vai para o campo em foco da janela ativa.
 */
class SincroAcessibilidade : AccessibilityService() {

    private val principal = Handler(Looper.getMainLooper())
    private var bolha: BolhaView? = null

    private var estado = BolhaView.Estado.PRONTA
        set(v) {
            field = v
            bolha?.estado = v
        }

    // Ligar ou desligar a bolha nos ajustes vale na hora
    private val ouvinte = SharedPreferences.OnSharedPreferenceChangeListener { p, chave ->
        if (chave == Ajustes.BOLHA_LIGADA) {
            if (p.getBoolean(chave, true)) mostrarBolha() else esconderBolha()
        }
    }

    // Alimenta o halo da bolha enquanto grava
    private val halo = object : Runnable {
        override fun run() {
            if (!Gravador.gravando) return
            bolha?.nivel = Gravador.nivel()
            principal.postDelayed(this, 50)
        }
    }

    override fun onServiceConnected() {
        Ajustes.prefs(this).registerOnSharedPreferenceChangeListener(ouvinte)
        if (Ajustes.prefs(this).getBoolean(Ajustes.BOLHA_LIGADA, true)) mostrarBolha()
    }

    override fun onDestroy() {
        Ajustes.prefs(this).unregisterOnSharedPreferenceChangeListener(ouvinte)
        esconderBolha()
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    // O atalho alterna o ditado ao descer; descida e subida são consumidas, as outras teclas passam
    override fun onKeyEvent(event: KeyEvent): Boolean {
        val p = Ajustes.prefs(this)
        if (event.keyCode != p.getInt(Ajustes.ATALHO_TECLA, Ajustes.TECLA_PADRAO) ||
            Ajustes.meta(event) != p.getInt(Ajustes.ATALHO_META, Ajustes.META_PADRAO)) return false
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) alternar()
        return true
    }

    private fun janelas() = getSystemService(WINDOW_SERVICE) as WindowManager

    private fun mostrarBolha() {
        if (bolha != null) return
        val p = Ajustes.prefs(this)
        val lado = (64 * resources.displayMetrics.density).toInt()
        val lp = WindowManager.LayoutParams(lado, lado, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START
            x = p.getInt(Ajustes.BOLHA_DX, 0)
            y = p.getInt(Ajustes.BOLHA_DY, 0)
        }
        val b = BolhaView(this)
        b.estado = estado
        // Arrastar move a bolha e guarda onde ela ficou; tocar sem arrastar alterna o ditado
        val folga = ViewConfiguration.get(this).scaledTouchSlop
        var dx = 0f
        var dy = 0f
        var arrastando = false
        b.setOnClickListener { alternar() }
        b.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dx = e.rawX - lp.x
                    dy = e.rawY - lp.y
                    arrastando = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val x = (e.rawX - dx).toInt()
                    val y = (e.rawY - dy).toInt()
                    if (arrastando || abs(x - lp.x) + abs(y - lp.y) > folga) {
                        arrastando = true
                        lp.x = x
                        lp.y = y
                        janelas().updateViewLayout(b, lp)
                    }
                }
                MotionEvent.ACTION_UP ->
                    if (arrastando) p.edit().putInt(Ajustes.BOLHA_DX, lp.x).putInt(Ajustes.BOLHA_DY, lp.y).apply()
                    else b.performClick()
            }
            true
        }
        janelas().addView(b, lp)
        bolha = b
    }

    private fun esconderBolha() {
        bolha?.let { janelas().removeView(it) }
        bolha = null
    }

    /** Um toque ou o atalho: começa a gravar, ou para e manda transcrever. */
    private fun alternar() {
        if (estado == BolhaView.Estado.TRANSCREVENDO) return
        if (!Gravador.gravando) {
            val erro = Gravador.iniciar(this)
            if (erro != null) {
                avisar(erro)
                estado = BolhaView.Estado.ERRO
            } else {
                estado = BolhaView.Estado.GRAVANDO
                principal.post(halo)
            }
            return
        }
        // Curta demais: volta sem mandar nada
        val arquivo = Gravador.parar()
        if (arquivo == null) {
            estado = BolhaView.Estado.PRONTA
            return
        }
        estado = BolhaView.Estado.TRANSCREVENDO
        thread {
            val r = try {
                Ditado.processar(this, arquivo)
            } catch (e: DitadoErro) {
                e
            }
            principal.post {
                if (r is Ditado.Resultado) {
                    inserir(r.texto)
                    if (r.iaFalhou) avisar("A correção por IA falhou: o texto foi sem ela")
                    estado = BolhaView.Estado.PRONTA
                } else {
                    avisar((r as DitadoErro).mensagem)
                    estado = BolhaView.Estado.ERRO
                }
            }
        }
    }

    // Copia e cola no cursor do campo em foco; sem campo, o texto fica copiado
    private fun inserir(texto: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("ditado", texto))
        if (focado(rootInActiveWindow)?.performAction(AccessibilityNodeInfo.ACTION_PASTE) != true) {
            avisar("Nenhum campo em foco: o texto foi copiado")
        }
    }

    private fun focado(n: AccessibilityNodeInfo?): AccessibilityNodeInfo? =
        if (n == null || n.isFocused) n else (0 until n.childCount).firstNotNullOfOrNull { focado(n.getChild(it)) }

    private fun avisar(mensagem: String) = Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show()
}
