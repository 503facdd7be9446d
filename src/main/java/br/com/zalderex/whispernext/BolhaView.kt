/*
 * Draws a round dictation button whose look follows estado: a gold disc with a microphone when
 * ready, a red disc with a pulsing halo while recording, a blue disc with a spinning arc while
 * transcribing, and a grey disc with "!" on error. Setting estado updates the accessibility
 * description and requests a redraw, while nivel only shows on the next frame drawn during
 * recording. The Paint objects and caixa are shared by onDraw and desenharMicrofone and are
 * reconfigured before every use.
 */
package br.com.zalderex.whispernext

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.max
import kotlin.math.sin

/**
 * O botão de microfone flutuante do ditado. Captura o toque, mas não
 * recebe foco.
 */
class BolhaView(ctx: Context) : View(ctx) {

    enum class Estado { PRONTA, GRAVANDO, TRANSCREVENDO, ERRO }

    private val dp = ctx.resources.displayMetrics.density
    private val fundo = Paint(Paint.ANTI_ALIAS_FLAG)
    private val traco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val icone = Paint(Paint.ANTI_ALIAS_FLAG)
    private val texto = Paint(Paint.ANTI_ALIAS_FLAG)
    private val caixa = RectF()

    var estado: Estado = Estado.PRONTA
        set(v) {
            field = v
            contentDescription = when (v) {
                Estado.PRONTA -> "Ditar com Sincro Tools"
                Estado.GRAVANDO -> "Gravando. Toque para parar"
                Estado.TRANSCREVENDO -> "Transcrevendo"
                Estado.ERRO -> "Erro no ditado"
            }
            invalidate()
        }

    /** Alimenta o halo de resposta de som enquanto grava. */
    var nivel: Float = 0f

    init {
        texto.textAlign = Paint.Align.CENTER
        texto.isFakeBoldText = true
        // Assigning through the setter here sets contentDescription from the very first frame.
        estado = Estado.PRONTA
        isClickable = true
        isFocusable = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The 6dp margin leaves room for the halo and the shadow offset; a 60dp-wide view gives a
        // 24dp disc radius.
        val r = width / 2f - 6f * dp
        val agora = SystemClock.uptimeMillis()

        // Cor do disco por estado
        when (estado) {
            Estado.PRONTA -> fundo.color = Color.rgb(230, 181, 74)        // ouro
            Estado.GRAVANDO -> {
                // pulso swings between 0 and 1 with a period of about 2π·180 ≈ 1131 ms of uptime.
                val pulso = 0.5f + 0.5f * sin(agora / 180.0).toFloat()
                // The halo reaches 2 to 6 dp past the disc; with nivel 0.5 it is 2+4·0.5 = 4dp,
                // and in silence the pulse alone adds at most 0.25·4 = 1dp.
                val raio = r + (2f + 4f * max(nivel, 0.25f * pulso)) * dp
                traco.color = Color.argb(140, 229, 72, 72)
                traco.strokeWidth = 3f * dp
                // Drawn before the disc, so the disc hides the part of the ring inside r.
                canvas.drawCircle(cx, cy, raio - 2f * dp, traco)
                fundo.color = Color.rgb(214, 59, 59)
            }
            Estado.TRANSCREVENDO -> fundo.color = Color.rgb(52, 101, 196) // azul
            Estado.ERRO -> fundo.color = Color.rgb(90, 90, 96)
        }

        // Sombra discreta e disco
        icone.color = Color.argb(70, 0, 0, 0)
        // The shadow borrows the icone paint before it is recoloured for the icon.
        canvas.drawCircle(cx, cy + 1.5f * dp, r, icone)
        canvas.drawCircle(cx, cy, r, fundo)

        val corIcone = if (estado == Estado.PRONTA) Color.rgb(26, 20, 8) else Color.WHITE

        when (estado) {
            Estado.TRANSCREVENDO -> {
                traco.color = Color.WHITE
                traco.strokeWidth = 3f * dp
                val m = r * 0.45f
                caixa.set(cx - m, cy - m, cx + m, cy + m)
                // One full turn per second, so at 250 ms past a second the arc starts at 90°.
                val ang = (agora % 1000L) * 360f / 1000f
                canvas.drawArc(caixa, ang, 270f, false, traco)
            }
            Estado.ERRO -> {
                texto.color = Color.WHITE
                texto.textSize = r * 1.1f
                canvas.drawText("!", cx, cy + r * 0.38f, texto)
            }
            else -> desenharMicrofone(canvas, cx, cy, r, corIcone)
        }

        // Anima só onde faz sentido (grava pulsa, transcreve gira)
        if (estado == Estado.GRAVANDO || estado == Estado.TRANSCREVENDO) {
            // Only these two states request frames continuously; the others redraw only through
            // invalidate in the estado setter.
            postInvalidateOnAnimation()
        }
    }

    private fun desenharMicrofone(c: Canvas, cx: Float, cy: Float, r: Float, cor: Int) {
        icone.color = cor
        val largura = r * 0.32f
        val altura = r * 0.62f
        // Cápsula
        caixa.set(cx - largura / 2f, cy - altura * 0.75f,
            cx + largura / 2f, cy + altura * 0.25f)
        c.drawRoundRect(caixa, largura / 2f, largura / 2f, icone)
        // Cavalete e base
        traco.color = cor
        traco.strokeWidth = 2.2f * dp
        val aro = r * 0.36f
        caixa.set(cx - aro, cy - altura * 0.45f, cx + aro, cy + altura * 0.45f)
        // In Android's clockwise-from-east angles, sweeping 0 to 180 draws the lower half, forming
        // the cradle under the capsule.
        c.drawArc(caixa, 0f, 180f, false, traco)
        c.drawLine(cx, cy + altura * 0.45f, cx, cy + altura * 0.7f, traco)
        c.drawLine(cx - largura * 0.7f, cy + altura * 0.7f,
            cx + largura * 0.7f, cy + altura * 0.7f, traco)
    }
}
