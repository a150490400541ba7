/*
 * Drives SunmiPrinterBridge through the InnerPrinterManager singleton with an ImpressoraTermica as
 * the device, then checks the boolean each print returns and the lines that reached the paper. The
 * helpers either leave the service undelivered or idle the main looper so that onConnected runs
 * first. The JSON builders make tickets of each tipo. JUnit creates a fresh instance per test, so
 * the impressora field starts empty, but each helper must set the singleton's device before
 * binding.
 */
package com.ellarex.recibosunmi

import android.os.Looper
import com.sunmi.peripheral.printer.ImpressoraTermica
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SunmiPrinterBridgeTest {

    /**
     * A var so a test can swap in another model before building the bridge; linhas() reads this
     * field, so it must be the device the bridge prints on.
     */
    private var impressora = ImpressoraTermica()

    /** Cria a ponte como o app cria, com o aparelho dado no lugar da impressora do POS. */
    private fun ponteSemConexao(aparelho: SunmiPrinterService = impressora): SunmiPrinterBridge {
        // The manager captures this device when the bridge binds during construction, so it is set
        // first.
        InnerPrinterManager.getInstance().impressora = aparelho
        return SunmiPrinterBridge(RuntimeEnvironment.getApplication())
    }

    /** Igual, mas deixa o serviço chegar pelo looper principal. */
    private fun ponteLigada(aparelho: SunmiPrinterService = impressora) =
        ponteSemConexao(aparelho).also { shadowOf(Looper.getMainLooper()).idle() }

    /** Linhas do papel com os espaços de coluna reduzidos a um. */
    private fun linhas() = impressora.impresso.map { it.texto.replace(Regex(" +"), " ").trim() }

    /** Cada trecho esperado é uma linha inteira, e elas aparecem nessa ordem. */
    private fun assertEmOrdem(vararg esperadas: String) {
        val papel = linhas()
        var de = 0
        for (e in esperadas) {
            // Searches only after the previous match: paper a,b,a with expected a,a finds index 0
            // (de becomes 1), then index 1 in b,a (de becomes 3).
            val i = papel.subList(de, papel.size).indexOf(e)
            assertTrue("faltou \"$e\" depois da linha $de em:\n${impressora.texto()}", i >= 0)
            de += i + 1
        }
    }

    private fun bilheteExemplo() = javaClass.getResource("/bilhete.json")!!.readText()

    /**
     * Only the jogos field is set, so every other ticket field is absent; with no games this gives
     * {"jogos":[]}.
     */
    private fun bilheteCom(vararg jogos: JSONObject) =
        JSONObject().put("jogos", JSONArray(jogos.toList())).toString()

    private fun jogo(modalidade: String, vararg apostas: String) =
        JSONObject().put("modalidade", modalidade).put("apostas", JSONArray(apostas.toList()))

    /**
     * The service arrives through the main looper, so the bridge reports not ready until the
     * looper idles and onConnected runs.
     */
    @Test
    fun isReady_soDepoisQueOServicoConecta() {
        val ponte = ponteSemConexao()
        assertFalse(ponte.isReady())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ponte.isReady())
    }

    /**
     * The default Build values don't match, while mixed-case V2s_SunMi and manufacturer SUNMI both
     * do, so case is ignored and more than one field is searched.
     */
    @Test
    fun ehPOS_procuraSunmiEmQualquerCampoECaixa() {
        val ponte = ponteLigada()
        assertFalse(ponte.ehPOS())
        ShadowBuild.setProduct("V2s_SunMi")
        assertTrue(ponte.ehPOS())
        ShadowBuild.setProduct("v2s")
        ShadowBuild.setManufacturer("SUNMI")
        assertTrue(ponte.ehPOS())
    }

    @Test
    fun imprimeBilheteCompleto() {
        val ponte = ponteLigada()
        assertTrue(ponte.imprimirComprovante(bilheteExemplo()))
        assertEmOrdem(
            "<imagem 211x105>", "BANCA CENTRAL", "BILHETE = Nº 123",
            "REGIONAL: Nº 7", "VENDEDOR: Nº 42", "Data do Sorteio: 16/12/2026",
            "Bilhete válido por 30 dias", "Data Registro: 16/12/2026", "Hora Registro: 10:30",
            "SORTEIOS:", "PT 11h", "PTV 14h", "MODALIDADE:", "MILHAR",
            "Valor unit.: R$ 2,00", "Qtd. apostas: 5", "Apostas:", "1234 5678 9012 3456", "7890",
            "QTD. TOTAL DE JOGOS: 1", "TOTAL:", "R$ 10,00",
            "<qr https://exemplo.local/b/123>", "Escaneie para validar",
            "Impresso em: 16/12/2026 10:31", "ÓTIMA SORTE!", "Guarde este comprovante.", "", "<corte>"
        )
        // single fails unless exactly one line reads R$ 10,00, so the total is printed once.
        val total = impressora.impresso.single { it.texto == "R$ 10,00" }
        assertEquals(48f, total.tamanho)
        assertTrue(total.negrito)
        val numero = impressora.impresso.single { it.texto.startsWith("BILHETE") }
        assertEquals(1, numero.alinhamento)
    }

    /**
     * Each numbers entry becomes one line of position, milhar and grupo in padded columns, so pos
     * 1, 4321, 06 collapses to 1º 4321 06.
     */
    @Test
    fun imprimeResultados() {
        val ponte = ponteLigada()
        val dados = JSONObject().put("tipo", "resultado").put("loja", "BANCA CENTRAL")
            .put("data", "16/12/2026").put("impresso", "16/12/2026 19:00")
            .put("resultados", JSONArray().put(JSONObject().put("extracao", "PTN 18h").put("soma", "27")
                .put("numeros", JSONArray()
                    .put(JSONObject().put("pos", 1).put("milhar", "4321").put("grupo", "06"))
                    .put(JSONObject().put("pos", 2).put("milhar", "0087").put("grupo", "22")))))
        assertTrue(ponte.imprimirComprovante(dados.toString()))
        assertEmOrdem(
            "<imagem 211x105>", "BANCA CENTRAL", "Data: 16/12/2026", "Impresso: 16/12/2026 19:00",
            "Extração: PTN 18h", "1º 4321 06", "2º 0087 22", "Soma: 27", "<corte>"
        )
    }

    /**
     * With no loja field the header reads BANCA EXEMPLO, and sinal goes before saldoFinal on one
     * line, as in + R$ 75,00.
     */
    @Test
    fun imprimeRelatorio() {
        val ponte = ponteLigada()
        val dados = JSONObject().put("tipo", "relatorio").put("titulo", "CAIXA DO DIA")
            .put("data", "16/12/2026").put("agente", "42").put("debitosAnterior", "0,00")
            .put("saldoAnterior", "5,00").put("vendas", "100,00").put("comissao", "10,00")
            .put("caixas", "0,00").put("premios", "20,00").put("pagamentos", "0,00")
            .put("sinal", "+").put("saldoFinal", "R$ 75,00").put("impresso", "16/12/2026 20:00")
        assertTrue(ponte.imprimirComprovante(dados.toString()))
        assertEmOrdem(
            "<imagem 211x105>", "BANCA EXEMPLO", "CAIXA DO DIA", "Data: 16/12/2026", "Agente: 42",
            "Débitos Ant.: 0,00", "Saldos Ant.: 5,00", "Vendas: 100,00", "Comissão: 10,00",
            "Caixas/Outros: 0,00", "Prêmios: 20,00", "Pagamentos: 0,00", "SALDO FINAL",
            "+ R$ 75,00", "Impresso: 16/12/2026 20:00", "<corte>"
        )
    }

    @Test
    fun imprimePremio() {
        val ponte = ponteLigada()
        val dados = JSONObject().put("tipo", "premio").put("matricula", "42").put("bilhete", "123")
            .put("data", "16/12/2026").put("valor", "R$ 500,00").put("impresso", "16/12/2026 21:00")
        assertTrue(ponte.imprimirComprovante(dados.toString()))
        assertEmOrdem(
            "<imagem 211x105>", "BANCA EXEMPLO", "COMPROVANTE DE PRÊMIO", "Matrícula: 42",
            "Bilhete: 123", "Data: 16/12/2026", "VALOR: R$ 500,00", "Impresso em: 16/12/2026 21:00",
            "<corte>"
        )
    }

    @Test
    fun recusaOQueNaoPodeImprimir() {
        val desligada = ponteSemConexao()
        assertFalse(desligada.imprimirComprovante(bilheteExemplo()))

        val ponte = ponteLigada()
        // Malformed JSON and an unknown tipo must both return false rather than throw.
        assertFalse(ponte.imprimirComprovante("{não é json"))
        assertFalse(ponte.imprimirComprovante("""{"tipo": "sangria"}"""))
        // O segundo jogo não é objeto: o que já foi para o buffer é descartado.
        val quebrado = JSONObject(bilheteExemplo())
        quebrado.getJSONArray("jogos").put("jogo quebrado")
        assertFalse(ponte.imprimirComprovante(quebrado.toString()))
        // Com o buffer fechado, o próximo texto sai direto e sozinho no papel.
        impressora.printText("depois\n", null)
        assertEquals(listOf("depois"), linhas())
    }

    /**
     * Bets per line follow the modality, read trimmed and case-insensitively ("  Grupo"):
     * invertida gives 3, grupo 4, duque de dezena 2 and quina 1.
     */
    @Test
    fun apostasPorLinhaConformeModalidade() {
        val ponte = ponteLigada()
        assertTrue(ponte.imprimirComprovante(bilheteCom(
            jogo("milhar invertida", "1234", "5678", "9012", "3456"),
            jogo("  Grupo", "01", "02", "03", "04", "05"),
            jogo("DUQUE DE DEZENA", "10-20", "30-40", "50-60"),
            jogo("QUINA", "1", "2")
        )))
        assertEmOrdem(
            "1234 5678 9012", "3456",
            "01 02 03 04", "05",
            "10-20 30-40", "50-60",
            "1", "2"
        )
        // Colunas alinhadas à largura das apostas (24) e não à da linha normal (32).
        assertTrue(impressora.impresso.any { it.texto == "Qtd. apostas:          4" })
    }

    /**
     * The surpresinha flag, or a modality naming SURPRESINHA, puts one bet per line even for
     * GRUPO, and a bet holding a line break prints one line per part.
     */
    @Test
    fun surpresinhaEMultilinhaSaemUmaPorLinha() {
        val ponte = ponteLigada()
        assertTrue(ponte.imprimirComprovante(bilheteCom(
            jogo("GRUPO", "01", "02").put("surpresinha", true),
            jogo("MILHAR SURPRESINHA", "1111", "2222"),
            jogo("GRUPO", "A: 01 02\nB: 03 04", "  ", "C: 05")
        )))
        assertEmOrdem("01", "02", "1111", "2222", "A: 01 02", "B: 03 04", "C: 05")
    }

    @Test
    fun registroSeparaDataEHoraDeEmitido() {
        val ponte = ponteLigada()
        // Date and time fill both fields, a date alone leaves the hour as -, and an empty value
        // gives - for both.
        for (emitido in listOf("16/12/2026 10:30", "16/12/2026", "")) {
            assertTrue(ponte.imprimirComprovante(JSONObject(bilheteCom()).put("emitido", emitido).toString()))
        }
        assertEmOrdem(
            "Data Registro: 16/12/2026", "Hora Registro: 10:30",
            "Data Registro: 16/12/2026", "Hora Registro: -",
            "Data Registro: -", "Hora Registro: -"
        )
    }

    /** Um aparelho que conta quantas vezes a ponte tentou cortar e entrar no buffer. */
    private class Contador(val base: ImpressoraTermica) : SunmiPrinterService by base {
        var cortes = 0
        var buffers = 0
        override fun cutPaper(callback: Any?) { cortes++; base.cutPaper(callback) }
        override fun enterPrinterBuffer(limpar: Boolean) { buffers++; base.enterPrinterBuffer(limpar) }
    }

    @Test
    fun modeloSemCortadorNemBufferImprimeETentaSoUmaVez() {
        // Replaced before building so linhas() reads the model the bridge uses; this model throws
        // UnsupportedOperationException on cut and buffer calls.
        impressora = ImpressoraTermica(temCortador = false, temBuffer = false)
        val contador = Contador(impressora)
        val ponte = ponteLigada(contador)
        repeat(2) { assertTrue(ponte.imprimirComprovante(bilheteExemplo())) }
        assertEquals(2, linhas().count { it == "BILHETE = Nº 123" })
        assertFalse(linhas().contains("<corte>"))
        // One call each across two prints, so the second print tries neither cutPaper nor
        // enterPrinterBuffer.
        assertEquals(1, contador.cortes)
        assertEquals(1, contador.buffers)
    }
}
