/*
 * Records a short microphone clip into a fixed m4a file in the cache, keeping at most one recorder
 * in shared object state. iniciar starts it, nivel samples its level and parar stops it and
 * returns or discards the file, all synchronized on the object.
 */
package br.com.zalderex.whispernext

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File

/** Gravação curta do ditado (MediaRecorder, AAC 16 kHz mono). */
object Gravador {

    private const val TAG = "SincroWhisper"

    private var gravador: MediaRecorder? = null
    private var arquivo: File? = null
    private var inicio = 0L

    val gravando: Boolean get() = gravador != null

    private fun novo(ctx: Context): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()

    /** Inicia a gravação. Devolve mensagem de erro ou null se começou. */
    @Synchronized
    fun iniciar(ctx: Context): String? {
        // A call while already recording returns null, like success, and leaves that recording
        // running.
        if (gravador != null) return null
        var r: MediaRecorder? = null
        return try {
            val f = File(ctx.cacheDir, "ditado_bolha.m4a")
            r = novo(ctx)
            r.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(16000)
                setAudioEncodingBitRate(32000)
                setAudioChannels(1)
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
            // State is stored only after start() succeeds, so a failure leaves the object idle.
            gravador = r
            arquivo = f
            inicio = SystemClock.elapsedRealtime()
            Log.i(TAG, "gravação iniciada")
            null
        } catch (e: Exception) {
            r?.release() // não deixa o gravador preso
            Log.w(TAG, "gravação: não abriu o microfone (${e.javaClass.simpleName})")
            "Sem acesso ao microfone"
        }
    }

    /** Nível atual do microfone (0..1). */
    @Synchronized
    fun nivel(): Float {
        val r = gravador ?: return 0f
        // 20000 maps to full level: 10000 gives 0.5, higher values clamp to 1, errors read as
        // silence.
        return try {
            (r.maxAmplitude / 20000f).coerceIn(0f, 1f)
        } catch (_: Exception) { 0f }
    }

    /** Para a gravação. Devolve o arquivo, ou null se foi curto demais (< 400 ms). */
    @Synchronized
    fun parar(): File? {
        val r = gravador ?: return null
        // Cleared first so a repeat call returns null even if stopping fails.
        gravador = null
        val duracao = SystemClock.elapsedRealtime() - inicio
        var ok = true
        try { r.stop() } catch (_: Exception) { ok = false } // stop() joga se veio vazio
        r.release()
        Log.i(TAG, "gravação parada: $duracao ms")
        val f = arquivo
        arquivo = null
        // Failed or sub-400 ms recordings are deleted; a 250 ms tap returns null.
        if (!ok || duracao < 400 || f == null) {
            f?.delete()
            return null
        }
        return f
    }
}
