package br.com.zalderex.whispernext

/** Erro do pipeline de ditado com mensagem já pronta pro usuário. */
class DitadoErro(val mensagem: String) : Exception(mensagem)
