/*
 * Turns a recorded audio file into dictated text. processar sends the file to the Groq
 * transcription endpoint as a hand-built multipart request, applies the user's find=replace rules
 * and, if enabled, asks a chat model to correct the result before tidying spacing and
 * capitalisation. Transcription failures surface as DitadoErro, while any failure of the AI step
 * becomes null, so the transcription still reaches the caller with Resultado.iaFalhou set.
 */
package br.com.zalderex.whispernext

import android.content.Context
import android.util.Log
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pipeline de processamento do ditado:
 * áudio → transcrição Groq (Whisper, pt) → dicionário de correções →
 * (opcional) correção por IA → formatação mínima.
 */
object Ditado {

    private const val TAG = "SincroWhisper"
    // Base lida a cada pedido: a propriedade groq.url aponta para outro servidor
    private val BASE get() = System.getProperty("groq.url", "https://api.groq.com/openai/v1")
    private val URL_STT get() = "$BASE/audio/transcriptions"
    private val URL_CHAT get() = "$BASE/chat/completions"
    private const val MODELO_STT = "whisper-large-v3-turbo"
    private const val MODELO_IA = "openai/gpt-oss-120b"

    /**
     * Resultado do ditado: o texto final e um sinal de que a
     * correção por IA, ligada nos ajustes, não conseguiu rodar e o texto
     * ficou sem ela (a transcrição em si nunca é perdida).
     */
    class Resultado(val texto: String, val iaFalhou: Boolean)

    /**
     * Roda o pipeline inteiro. Devolve o texto final com espaço no fim.
     * Lança [DitadoErro] com mensagem pronta pro usuário.
     */
    fun processar(ctx: Context, arquivo: File): Resultado {
        /**
         * Checked up front so a missing key never costs a network round trip.
         */
        val chave = Ajustes.chave(ctx)
        if (chave.isEmpty()) throw DitadoErro("Falta a chave Groq. Abra o app Sincro Tools.")

        val t0 = System.currentTimeMillis()
        val bruto = transcrever(arquivo, chave)
        Log.i(TAG, "transcrição: ${bruto.length} caracteres em ${System.currentTimeMillis() - t0} ms")

        /**
         * A missing preference becomes an empty rule set, which leaves the text unchanged.
         */
        val regras = Ajustes.prefs(ctx).getString(Ajustes.CORRECOES, "") ?: ""
        var texto = aplicarCorrecoes(bruto, regras)

        var iaFalhou = false
        /**
         * Blank text skips the AI step, so an empty transcription never sets iaFalhou; a null
         * answer keeps the dictionary-corrected text.
         */
        if (texto.isNotBlank() && Ajustes.prefs(ctx).getBoolean(Ajustes.CORRECAO_IA, false)) {
            val corrigido = corrigir(ctx, texto, chave)
            if (corrigido != null) {
                texto = corrigido
            } else {
                iaFalhou = true
            }
        }

        /**
         * Formatting runs last so AI output also gets the capital and trailing space.
         */
        return Resultado(formatar(texto), iaFalhou)
    }

    // -------------------------------------------------------------------
    // Etapa 1 — Whisper (multipart/form-data manual)
    // -------------------------------------------------------------------
    fun transcrever(f: File, chave: String): String {
        val limite = "----sincro" + System.currentTimeMillis()
        val con = abrir(URL_STT, chave, connectTimeout = 15_000, readTimeout = 60_000)
        // Must be set before outputStream is first used, since that sends the headers.
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite")
        try {
            DataOutputStream(con.outputStream).use { out ->
                fun campo(nome: String, valor: String) {
                    out.write(
                        ("--$limite\r\n" +
                                "Content-Disposition: form-data; name=\"$nome\"\r\n\r\n" +
                                valor + "\r\n").toByteArray()
                    )
                }
                campo("model", MODELO_STT)
                campo("language", "pt")
                campo("response_format", "text")
                out.write(
                    ("--$limite\r\n" +
                            "Content-Disposition: form-data; name=\"file\"; filename=\"ditado.m4a\"\r\n" +
                            "Content-Type: audio/mp4\r\n\r\n").toByteArray()
                )
                out.write(f.readBytes())
                // CRLF ends the file part, then the boundary followed by -- closes the body.
                out.write("\r\n--$limite--\r\n".toByteArray())
                out.flush()
            }
            val code = con.responseCode
            // DitadoErro is not an IOException, so it bypasses the catch below with its
            // status-specific message, and finally still disconnects.
            if (code != 200) throw DitadoErro(mensagemHttp(code))
            return con.inputStream.bufferedReader().use { it.readText() }.trim()
        } catch (e: IOException) {
            Log.w(TAG, "transcrição: falha de rede (${e.javaClass.simpleName})")
            throw DitadoErro("Sem internet ou a Groq não respondeu")
        } finally {
            con.disconnect()
        }
    }

    // -------------------------------------------------------------------
    // Etapa 2 — correção por IA (gpt-oss-120b, temperature baixa)
    // Devolve null em qualquer falha: o texto vai sem correção.
    // -------------------------------------------------------------------
    fun corrigir(ctx: Context, texto: String, chave: String): String? {
        // If the template resource cannot be read, the step gives up before any network call.
        val modelo = try {
            ctx.resources.openRawResource(R.raw.prompt_correcao_basica)
                .bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "correção: prompt não encontrado")
            return null
        }
        // Every {text} placeholder is replaced by the transcription; without one, the text is
        // appended after a Texto: label.
        val prompt = if (modelo.contains("{text}")) modelo.replace("{text}", texto)
        else modelo + "\n\nTexto: " + texto

        val corpo = JSONObject()
            .put("model", MODELO_IA)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
            .put("temperature", 0.3)
            .put("reasoning_effort", "low")

        val con = abrir(URL_CHAT, chave, connectTimeout = 15_000, readTimeout = 30_000)
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        return try {
            con.outputStream.use { it.write(corpo.toString().toByteArray()) }
            if (con.responseCode != 200) {
                Log.w(TAG, "correção: HTTP ${con.responseCode}")
                null
            } else {
                val resposta = con.inputStream.bufferedReader().use { it.readText() }
                // Takes the first choice's content; an absent or whitespace-only answer also
                // becomes null, as do malformed JSON and a missing choices entry via the catch.
                JSONObject(resposta).getJSONArray("choices")
                    .getJSONObject(0).getJSONObject("message")
                    .optString("content", "").trim().ifEmpty { null }
            }
        } catch (e: Exception) {
            Log.w(TAG, "correção: falha (${e.javaClass.simpleName})")
            null
        } finally {
            con.disconnect()
        }
    }

    // -------------------------------------------------------------------
    // Utilitários
    // -------------------------------------------------------------------

    /** "achar=trocar" por linha, ordem alfabética do lado esquerdo, substituição
     *  word-boundary case-insensitive. */
    fun aplicarCorrecoes(texto: String, regras: String): String {
        if (texto.isEmpty()) return texto
        // Each line splits at its first '=', so the replacement may contain '='; lines without '='
        // or starting with it are dropped. Example: ' zap = WhatsApp' gives zap → WhatsApp.
        val mapa = regras.lines()
            .mapNotNull { linha ->
                val i = linha.indexOf('=')
                if (i <= 0) null else linha.substring(0, i).trim() to linha.substring(i + 1).trim()
            }
            .filter { it.first.isNotEmpty() }
            .sortedBy { it.first.lowercase() }
        var resultado = texto
        for ((achar, trocar) in mapa) {
            // No letter, digit or underscore may touch the match: with key zap, 'Zap!' matches but
            // 'zapear' does not.
            val padrao = "(?<![\\p{L}\\p{N}_])${Pattern.quote(achar)}(?![\\p{L}\\p{N}_])"
            val regex = Pattern.compile(padrao, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
            // quoteReplacement keeps $ and backslash in the replacement literal.
            resultado = regex.matcher(resultado)
                .replaceAll(Matcher.quoteReplacement(trocar))
        }
        return resultado
    }

    /** Maiúscula inicial, espaços duplos colapsados e espaço no fim. */
    fun formatar(texto: String): String {
        val t = texto.trim()
        if (t.isEmpty()) return ""
        var esp = t.substring(0, 1).uppercase(Locale.ROOT) + t.substring(1)
        // Repeated passes shrink any run of spaces, e.g. four become two, then one; tabs and
        // newlines stay.
        while ("  " in esp) esp = esp.replace("  ", " ")
        return "$esp "
    }

    private fun abrir(url: String, chave: String, connectTimeout: Int, readTimeout: Int): HttpURLConnection {
        // No connection is made yet; the request goes out on the first outputStream write or
        // response read.
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.doOutput = true
        con.connectTimeout = connectTimeout
        con.readTimeout = readTimeout
        con.setRequestProperty("Authorization", "Bearer $chave")
        return con
    }

    private fun mensagemHttp(code: Int): String {
        Log.w(TAG, "transcrição: HTTP $code")
        return when (code) {
            401, 403 -> "Chave Groq inválida"
            413 -> "Áudio longo demais"
            429 -> "Limite da Groq atingido. Tente daqui a pouco"
            else -> "A Groq recusou o áudio (erro $code)"
        }
    }
}
