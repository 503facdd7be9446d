package br.com.zalderex.whispernext

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.Switch

/** Tela de ajustes: chave Groq, correções, correção por IA, bolha e atalho. */
class MainActivity : Activity() {

    private lateinit var chave: EditText
    private lateinit var correcoes: EditText
    private lateinit var correcaoIa: Switch
    private lateinit var bolha: Switch
    private lateinit var atalho: Button
    private var tecla = Ajustes.TECLA_PADRAO
    private var meta = Ajustes.META_PADRAO
    private var esperandoTecla = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        chave = requireViewById(R.id.chave)
        correcoes = requireViewById(R.id.correcoes)
        correcaoIa = requireViewById(R.id.correcao_ia)
        bolha = requireViewById(R.id.bolha)
        atalho = requireViewById(R.id.atalho)

        val p = Ajustes.prefs(this)
        chave.setText(p.getString(Ajustes.CHAVE_GROQ, ""))
        correcoes.setText(p.getString(Ajustes.CORRECOES, ""))
        correcaoIa.isChecked = p.getBoolean(Ajustes.CORRECAO_IA, false)
        bolha.isChecked = p.getBoolean(Ajustes.BOLHA_LIGADA, true)
        tecla = p.getInt(Ajustes.ATALHO_TECLA, Ajustes.TECLA_PADRAO)
        meta = p.getInt(Ajustes.ATALHO_META, Ajustes.META_PADRAO)
        mostrarAtalho()
        atalho.setOnClickListener {
            esperandoTecla = true
            atalho.text = "Aperte o novo atalho…"
        }

        // O serviço não pode pedir o microfone: a tela pede
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
    }

    // Esperando o atalho, a próxima tecla (fora os modificadores) vira o atalho, com seus modificadores
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (!esperandoTecla || KeyEvent.isModifierKey(e.keyCode)) return super.dispatchKeyEvent(e)
        if (e.action == KeyEvent.ACTION_DOWN) {
            tecla = e.keyCode
            meta = Ajustes.meta(e)
            mostrarAtalho()
        } else {
            esperandoTecla = false
        }
        return true
    }

    private fun mostrarAtalho() {
        val nomes = listOf(Ajustes.META_CTRL to "Ctrl", Ajustes.META_ALT to "Alt",
            Ajustes.META_SHIFT to "Shift", Ajustes.META_WIN to "Meta")
        atalho.text = (nomes.filter { meta and it.first != 0 }.map { it.second } +
                KeyEvent.keyCodeToString(tecla).removePrefix("KEYCODE_")).joinToString("+")
    }

    // Os ajustes são guardados ao sair da tela
    override fun onPause() {
        super.onPause()
        Ajustes.prefs(this).edit()
            .putString(Ajustes.CHAVE_GROQ, chave.text.toString())
            .putString(Ajustes.CORRECOES, correcoes.text.toString())
            .putBoolean(Ajustes.CORRECAO_IA, correcaoIa.isChecked)
            .putBoolean(Ajustes.BOLHA_LIGADA, bolha.isChecked)
            .putInt(Ajustes.ATALHO_TECLA, tecla)
            .putInt(Ajustes.ATALHO_META, meta)
            .apply()
    }
}
