/*
 * Bridges a WebView page to the built-in thermal printer: one JSON string passed to
 * `imprimirComprovante` becomes a formatted ticket, a draw-results sheet, a report or a prize
 * receipt. The constructor binds the printer service asynchronously. The service callback stores
 * the handle and the connection flag that every public call checks first. Each print routine opens
 * a printer buffer, adds text, logo, columns and QR code through small helpers that swallow
 * service errors, then feeds, cuts and commits the buffer, or discards it on failure. Optional
 * printer features are probed on first use, and the outcome is remembered in nullable flags for
 * later jobs.
 */
package com.ellarex.recibosunmi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Each instance binds to the printer service once, at construction, until `desconectar`, and keeps
 * per-instance caches of the printer width and of which optional features worked.
 */
class SunmiPrinterBridge(private val context: Context) {

    /**
     * Set and cleared only by the bind callback; print routines copy it into a local before use,
     * so a disconnect mid-job does not null the reference they already hold.
     */
    private var printerService: SunmiPrinterService? = null
    /**
     * True only after the callback delivered a non-null service; `isReady` and
     * `imprimirComprovante` require both this and `printerService`.
     */
    private var isConnected = false
    /**
     * Tri-state probe result: null means cut was never tried, true means it worked, false means it
     * threw and cutting is skipped for the rest of this instance's life.
     */
    private var temCorte: Boolean? = null
    /**
     * Same tri-state as `temCorte`, but for entering and leaving the print buffer.
     */
    private var temBufferPrinter: Boolean? = null
    /**
     * Null until the first logo print asks for the width; after that the same value is reused
     * without asking the service again.
     */
    private var larguraImpressoraCache: Int? = null
    /**
     * The callback handed to `bindService`, kept so `desconectar` can release the same binding.
     */
    private var callbackImpressora: InnerPrinterCallback? = null

    /**
     * Binding starts immediately, but `onConnected` arrives later, so a print requested right
     * after construction can still be refused with false.
     */
    init {
        conectarImpressora()
    }

    // =====================
    // CONEXÃO COM AS IMPRESSORAS
    // =====================

    private fun conectarImpressora() {
        try {
            // `bindService` only reports whether binding could be started; the usable service
            // arrives through the callback below. A false result is just logged, and no retry
            // exists in this class.
            val result = InnerPrinterManager.getInstance()
                .bindService(context, object : InnerPrinterCallback() {
                    // A null service still counts as not connected, which keeps `isReady` false.
                    override fun onConnected(service: SunmiPrinterService?) {
                        printerService = service
                        isConnected = service != null
                        Log.d(TAG, "Impressora conectada: $isConnected")
                    }

                    // Dropping the handle here makes the next public print call return false
                    // instead of using a dead service.
                    override fun onDisconnected() {
                        printerService = null
                        isConnected = false
                        Log.d(TAG, "Impressora desconectada")
                    }
                }.also { callbackImpressora = it })

            if (!result) {
                Log.e(TAG, "Falha ao tentar conectar na impressora")
            }
        } catch (e: InnerPrinterException) {
            Log.e(TAG, "Erro ao conectar na impressora", e)
        } catch (e: Exception) {
            Log.e(TAG, "Erro inesperado ao conectar", e)
        }
    }

    /**
     * Desfaz a ligação feita no construtor; quem criou a ponte chama ao ser destruído, para que
     * ligações e o contexto não se acumulem.
     */
    fun desconectar() {
        val callback = callbackImpressora ?: return
        try {
            InnerPrinterManager.getInstance().unBindService(context, callback)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao desconectar da impressora", e)
        }
        callbackImpressora = null
    }

    /**
     * Detecta a largura útil em dots da impressora térmica.
     * Cacheia o resultado após a primeira chamada.
     */
    private fun obterLarguraImpressora(service: SunmiPrinterService): Int {
        // The cache is returned unchanged once set, including the 384 fallback, so a failed first
        // query is never repeated.
        larguraImpressoraCache?.let { return it }
        val largura = try {
            // Maps the paper code reported by the service to a dot width, for example code 1 (58 mm
            // paper) gives 384 dots, and any unknown code gives 384, the same as the failure path.
            when (service.printerPaper) {
                1 -> 384
                2 -> 512
                3 -> 480
                else -> 384
            }
        } catch (e: Throwable) {
            // Throwable rather than Exception is caught, so a service method missing from the
            // device's implementation also lands on the 384 fallback.
            Log.w(TAG, "printerPaper não disponível, usando 384 como fallback")
            384
        }
        larguraImpressoraCache = largura
        Log.d(TAG, "Largura detectada da impressora: ${largura} dots")
        return largura
    }

    // =====================
    // MÉTODOS PRIVADOS (HELPERS)
    // =====================

    /**
     * Entra no modo de buffer de impressão.
     * Tudo a partir daqui só vai pra impressora quando exitPrinterBuffer(true) for chamado.
     */
    private fun entrarBuffer(service: SunmiPrinterService) {
        // Only a known failure skips the call; null (untried) and true both attempt to enter the
        // buffer.
        if (temBufferPrinter == false) return
        try {
            // Until `sairBuffer(service, true)` commits, everything sent afterwards is held, so a
            // job that aborts midway can be thrown away instead of half-printed.
            service.enterPrinterBuffer(true)
            temBufferPrinter = true
        } catch (e: Throwable) {
            // Once this is false, `sairBuffer` also becomes a no-op, and later jobs print each
            // command directly.
            temBufferPrinter = false
            Log.w(TAG, "enterPrinterBuffer não suportado (SDK antigo)")
        }
    }

    /**
     * Sai do modo de buffer. commit=true manda o conteúdo pra impressora inteiro de uma vez.
     * commit=false descarta.
     */
    private fun sairBuffer(service: SunmiPrinterService, commit: Boolean) {
        // Mirrors `entrarBuffer`: with buffering known unsupported there is nothing to commit or
        // discard.
        if (temBufferPrinter == false) return
        try {
            // Called with true at the end of a successful job and with false from each print
            // routine's catch block.
            service.exitPrinterBuffer(commit)
        } catch (e: Throwable) {
            // Sem suporte — nada a fazer
        }
    }

    /**
     * Tenta cortar o papel. Silencioso se o modelo não suportar.
     */
    private fun cortarPapel(service: SunmiPrinterService) {
        // After one failure the cutter is never tried again, so each later receipt only gets the
        // line feeds that precede this call.
        if (temCorte == false) return
        try {
            service.cutPaper(null)
            temCorte = true
        } catch (e: Throwable) {
            // Failure is remembered only in this instance; a new bridge probes the cutter again.
            temCorte = false
            Log.w(TAG, "cutPaper não suportado (modelo sem cortador)")
        }
    }

    // =====================
    // HELPERS DE FORMATAÇÃO
    // Falhas do serviço são ignoradas silenciosamente.
    // Negrito: via comando RAW ESC/POS ("ESC E 1" / "ESC E 0").
    // =====================

    /** Bytes do comando ESC/POS para ligar negrito */
    private val CMD_BOLD_ON = byteArrayOf(0x1B, 'E'.code.toByte(), 0x01)

    /** Bytes do comando ESC/POS para desligar negrito */
    private val CMD_BOLD_OFF = byteArrayOf(0x1B, 'E'.code.toByte(), 0x00)

    /**
     * Reseta a fonte para o padrão: tamanho normal, negrito desligado via RAW e alinhamento à esquerda.
     */
    private fun resetarFonte(service: SunmiPrinterService) {
        // Each of the three resets is wrapped on its own, so a failing font call still lets
        // bold-off and left alignment go through.
        try { service.setFontSize(FONTE_NORMAL, null) } catch (e: Throwable) {}
        negritoOff(service)
        try { service.setAlignment(0, null) } catch (e: Throwable) {}
    }

    /**
     * Bold is sent as raw printer bytes instead of a font call; like the other helpers, it stays
     * in effect until `negritoOff` or `resetarFonte` sends the off sequence.
     */
    private fun negritoOn(service: SunmiPrinterService) {
        try { service.sendRAWData(CMD_BOLD_ON, null) } catch (e: Throwable) {}
    }

    private fun negritoOff(service: SunmiPrinterService) {
        try { service.sendRAWData(CMD_BOLD_OFF, null) } catch (e: Throwable) {}
    }

    /**
     * Define alinhamento. 0=esquerda, 1=centro, 2=direita.
     */
    private fun alinhar(service: SunmiPrinterService, modo: Int) {
        // Alignment persists on the printer, so callers set it before every block whose alignment
        // matters.
        try { service.setAlignment(modo, null) } catch (e: Throwable) {}
    }

    /**
     * Define tamanho da fonte.
     */
    private fun tamanhoFonte(service: SunmiPrinterService, tamanho: Float) {
        try { service.setFontSize(tamanho, null) } catch (e: Throwable) {}
    }

    /**
     * The font is reset first, so the rule is always drawn at normal size; `LARGURA_LINHA` dashes
     * (32) fill one line of the normal font.
     */
    private fun linha(service: SunmiPrinterService) {
        resetarFonte(service)
        try {
            service.printText("-".repeat(LARGURA_LINHA) + "\n", null)
        } catch (e: Throwable) {}
    }

    /**
     * Same as `linha`, but with "=" characters; the print routines use it to frame headers and
     * totals.
     */
    private fun linhaForte(service: SunmiPrinterService) {
        resetarFonte(service)
        try {
            service.printText("=".repeat(LARGURA_LINHA) + "\n", null)
        } catch (e: Throwable) {}
    }

    /**
     * The sequence is centre, title size, bold, text, reset, so the caller gets normal, unbolded,
     * left-aligned text afterwards; callers that want centred text re-align after this.
     */
    private fun tituloCentralizado(service: SunmiPrinterService, texto: String) {
        alinhar(service, 1)
        tamanhoFonte(service, FONTE_TITULO)
        negritoOn(service)
        try { service.printText("$texto\n", null) } catch (e: Throwable) {}
        resetarFonte(service)
    }

    /**
     * Same sequence as `tituloCentralizado`, at the larger `FONTE_DESTAQUE` size, for the ticket
     * number and the final amounts.
     */
    private fun destaqueCentralizado(service: SunmiPrinterService, texto: String) {
        alinhar(service, 1)
        tamanhoFonte(service, FONTE_DESTAQUE)
        negritoOn(service)
        try { service.printText("$texto\n", null) } catch (e: Throwable) {}
        resetarFonte(service)
    }

    /**
     * Right-justifies `direita` by padding with spaces. The width is counted in characters, so it
     * only lines up for the font size in effect when this is called.
     */
    private fun linhaComColunas(
        service: SunmiPrinterService,
        esquerda: String,
        direita: String,
        largura: Int = LARGURA_LINHA
    ) {
        // Example: "Valor unit.:" (12 chars) and "R$ 2,00" (7 chars) at width 24 give 5 spaces
        // between them.
        val espacos = largura - esquerda.length - direita.length
        // When the two texts fill or exceed the width, a single space separates them and the
        // printer wraps the overflow itself.
        val preenchimento = if (espacos > 0) " ".repeat(espacos) else " "
        try { service.printText(esquerda + preenchimento + direita + "\n", null) } catch (e: Throwable) {}
    }

    /**
     * Resets the font first, so the label/value pair is always laid out against the 32-character
     * normal line. Any bold set just before this call is turned off by that reset.
     */
    private fun rotuloValor(service: SunmiPrinterService, rotulo: String, valor: String) {
        resetarFonte(service)
        val textoRotulo = "$rotulo:"
        // Example: "REGIONAL:" (9 chars) with "Nº 12" (5 chars) leaves 32 − 14 = 18 spaces of
        // padding.
        val espacos = LARGURA_LINHA - textoRotulo.length - valor.length
        val preenchimento = if (espacos > 0) " ".repeat(espacos) else " "
        try { service.printText(textoRotulo + preenchimento + valor + "\n", null) } catch (e: Throwable) {}
    }

    /**
     * Unlike the line helpers, this adds no newline; callers include "\n" themselves.
     */
    private fun escrever(service: SunmiPrinterService, texto: String) {
        try { service.printText(texto, null) } catch (e: Throwable) {}
    }

    /**
     * `n` blank lines are fed with `lineWrap`; the print routines use 4 before cutting so the last
     * text clears the cutter.
     */
    private fun quebrarLinhas(service: SunmiPrinterService, n: Int) {
        try { service.lineWrap(n, null) } catch (e: Throwable) {}
    }

    /**
     * Retorna quantas apostas cabem por linha conforme a modalidade.
     */
    private fun obterApostasPorLinha(modalidade: String): Int {
        // The text is uppercased and trimmed so case and surrounding spaces in the modality name
        // do not change the match.
        val m = modalidade.uppercase().trim()
        return when {
            m.startsWith("PASSE SECO")       -> 2
            m.startsWith("PASSE COMBINADO")  -> 2
            m.startsWith("DUPLA DE GRUPO")   -> 2
            m.startsWith("DUQUE DE DEZENA")  -> 2
            m.startsWith("TERNO DE GRUPO")   -> 2
            m.startsWith("TERNO DE DEZENA")  -> 2
            // Prefix order matters: "MILHAR INVERTIDA" and "CENTENA INVERTIDA" must be tested
            // before "MILHAR" and "CENTENA", or they would get 4 per line instead of 3.
            m.startsWith("MILHAR INVERTIDA") -> 3
            m.startsWith("CENTENA INVERTIDA")-> 3
            m.startsWith("MM-CC")            -> 3
            m.startsWith("MM CC")            -> 3
            m.startsWith("GRUPO")            -> 4
            m.startsWith("DEZENA")           -> 4
            m.startsWith("MILHAR CENTENA")   -> 4
            // Anything not matched, including an empty name, falls to 1, and `imprimirBlocoJogo`
            // then prints one bet per line.
            m.startsWith("MILHAR")           -> 4
            m.startsWith("CENTENA")          -> 4
            else -> 1
        }
    }

    /**
     * Joins up to `porLinha` bets per printed line, separated by two spaces. Example: 5 bets with
     * `porLinha` 4 give one line of four and one line holding the fifth.
     */
    private fun imprimirApostasEmColunas(
        service: SunmiPrinterService,
        apostas: List<String>,
        porLinha: Int
    ) {
        var i = 0
        while (i < apostas.size) {
            val sb = StringBuilder()
            // The inner bound check handles the last, partial row without indexing past the list.
            for (j in 0 until porLinha) {
                if (i + j < apostas.size) {
                    // The separator is added only between bets, so no row starts with leading
                    // spaces.
                    if (sb.isNotEmpty()) sb.append("  ")
                    sb.append(apostas[i + j])
                }
            }
            escrever(service, "$sb\n")
            // The index advances by a whole row, so each bet is printed exactly once.
            i += porLinha
        }
    }

    // =====================
    // MÉTODOS PÚBLICOS
    // =====================

    @JavascriptInterface
    fun isReady(): Boolean {
        // Both conditions are checked because `isConnected` and `printerService` are written
        // separately in the callbacks.
        return isConnected && printerService != null
    }

    @JavascriptInterface
    fun ehPOS(): Boolean {
        // Build fields are joined and lowercased, so a "sunmi" substring in any of them, in any
        // case, makes this true.
        val identificacao = "${Build.MANUFACTURER} ${Build.BRAND} ${Build.MODEL} ${Build.DEVICE} ${Build.PRODUCT}".lowercase()
        return identificacao.contains("sunmi")
    }

    @JavascriptInterface
    fun imprimirComprovante(json: String): Boolean {
        // The field is read once into a local, so the null check and the whole job use the same
        // service reference.
        val service = printerService
        if (!isConnected || service == null) {
            Log.e(TAG, "Impressora não está pronta.")
            return false
        }

        return try {
            val dados = JSONObject(json)
            // The checks run in order, so any payload with a "jogos" key prints as a ticket
            // whatever its "tipo" is.
            when {
                dados.has("jogos") -> imprimirBilhete(service, dados)
                dados.optString("tipo") == "resultado" -> imprimirResultados(service, dados)
                dados.optString("tipo") == "relatorio" -> imprimirRelatorio(service, dados)
                dados.optString("tipo") == "premio" -> imprimirPremio(service, dados)
                else -> {
                    Log.e(TAG, "Tipo de impressão desconhecido: $json")
                    false
                }
            }
        } catch (e: Exception) {
            // Only JSON parse errors reach here; each print routine catches its own errors and
            // returns false itself.
            Log.e(TAG, "Erro ao processar impressão", e)
            false
        }
    }

    /** Imprime a logo do app centralizada, se o recurso existir. */
    private fun imprimirLogo(service: SunmiPrinterService) {
        try {
            // A resource that fails to decode ends the method quietly, so the receipt simply
            // prints without a logo.
            val bmpOriginal = BitmapFactory.decodeResource(context.resources, R.drawable.logo)
                ?: return

            // limpa a densidade antes de redimensionar
            val bmpSemDensidade = Bitmap.createBitmap(
                bmpOriginal, 0, 0,
                bmpOriginal.width, bmpOriginal.height
            )
            // Clearing the density makes the next scaling step work in raw pixels rather than in
            // density-adjusted sizes.
            bmpSemDensidade.density = 0

            // This is the first call that fills `larguraImpressoraCache`.
            val larguraImpressora = obterLarguraImpressora(service)
            // Example: at 384 dots, 384 × 0.55 = 211.2, truncated to 211 dots wide.
            val larguraAlvo = (larguraImpressora * PERCENTUAL_LOGO).toInt()
            val proporcao = bmpSemDensidade.width.toFloat() / bmpSemDensidade.height
            // The height keeps the source aspect ratio; a 400×200 logo has ratio 2.0, so 211 dots
            // wide gives 105 dots tall.
            val alturaAlvo = (larguraAlvo / proporcao).toInt()

            val bmpRedimensionado = Bitmap.createScaledBitmap(
                bmpSemDensidade, larguraAlvo, alturaAlvo, true
            )
            bmpRedimensionado.density = 0

            // Centring is left in effect after the logo; every caller follows with
            // `tituloCentralizado`, which sets alignment again.
            alinhar(service, 1)
            try { service.printBitmap(bmpRedimensionado, null) } catch (e: Throwable) {}
            quebrarLinhas(service, 1)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao imprimir a logo (não crítico)", e)
        }
    }

    // =====================
    // LÓGICA DE IMPRESSÃO — RECIBO BILHETE
    // =====================

    private fun imprimirBilhete(service: SunmiPrinterService, dados: JSONObject): Boolean {
        return try {
            // Buffering is entered before anything is printed, including the logo, so a failure
            // anywhere in the ticket can discard the whole job.
            entrarBuffer(service)

            // 1) LOGO + CABEÇALHO + BILHETE Nº
            imprimirLogo(service)
            val loja = dados.optString("loja", "BANCA EXEMPLO")
            tituloCentralizado(service, loja)
            alinhar(service, 1)
            resetarFonte(service)
            linhaForte(service)
            val pedido = dados.optString("pedido", "-")
            // Any "#" in the order number is removed before it is shown in the highlighted ticket
            // line.
            destaqueCentralizado(service, "BILHETE = Nº ${pedido.replace("#", "")}")
            linhaForte(service)

            // 2) INFORMAÇÕES DO BILHETE
            rotuloValor(service, "REGIONAL", "Nº ${dados.optString("regional", "-")}")
            rotuloValor(service, "VENDEDOR", "Nº ${dados.optString("cambista", "-")}")
            rotuloValor(service, "Data do Sorteio", dados.optString("data", "-"))
            alinhar(service, 0)
            resetarFonte(service)
            escrever(service, "Bilhete válido por 30 dias\n")

            // Extrai data e hora do registro a partir do campo "emitido" ("data hora")
            val emitido = dados.optString("emitido", "").trim()
            var dataRegistro = "-"
            var horaRegistro = "-"
            // "emitido" is expected as "date time": the first space-separated part becomes the
            // date and the second the time. A value without a space is treated as a date only, and
            // an empty value leaves both as "-".
            if (emitido.contains(" ")) {
                val partes = emitido.split(" ")
                dataRegistro = partes.getOrNull(0) ?: "-"
                horaRegistro = partes.getOrNull(1) ?: "-"
            } else if (emitido.isNotEmpty()) {
                dataRegistro = emitido
            }
            rotuloValor(service, "Data Registro", dataRegistro)
            rotuloValor(service, "Hora Registro", horaRegistro)
            linha(service)

            // 3) BLOCOS DE JOGOS
            val jogos = dados.optJSONArray("jogos")
            // A missing "jogos" array prints no game blocks. A non-object entry makes
            // `getJSONObject` throw, which aborts and discards the whole ticket.
            if (jogos != null) {
                for (i in 0 until jogos.length()) {
                    val jogo = jogos.getJSONObject(i)
                    imprimirBlocoJogo(service, jogo)
                    linha(service)
                }
            }

            // 4) RESUMO DE QUANTIDADE + TOTAL
            linhaForte(service)
            // The count printed here comes from "qtdJogos" as sent, not from the length of the
            // "jogos" array, and defaults to 0.
            rotuloValor(service, "QTD. TOTAL DE JOGOS", dados.optInt("qtdJogos", 0).toString())
            linhaForte(service)

            // The "TOTAL:" label is drawn at 28 and the amount at `FONTE_TOTAL_GIGANTE` (48). Bold
            // is sent again before the amount in case the size change cleared it.
            alinhar(service, 0)
            tamanhoFonte(service, FONTE_TITULO)
            negritoOn(service)
            escrever(service, "TOTAL:\n")

            tamanhoFonte(service, FONTE_TOTAL_GIGANTE)
            negritoOn(service)
            escrever(service, "${dados.optString("total", "R$ 0,00")}\n")

            negritoOff(service)
            resetarFonte(service)
            linhaForte(service)

            // 5) QR CODE
            quebrarLinhas(service, 1)
            // The QR block and its caption are printed only when "qrData" is present and not
            // empty.
            val qrData = dados.optString("qrData", "")
            if (qrData.isNotEmpty()) {
                alinhar(service, 1)
                try {
                    // If the module size of 8 throws, one retry at size 6 follows; a second
                    // failure is swallowed and only the caption still prints.
                    service.printQRCode(qrData, QR_MODULE_SIZE, QR_ERROR_LEVEL, null)
                } catch (e: Throwable) {
                    try { service.printQRCode(qrData, 6, QR_ERROR_LEVEL, null) } catch (e2: Throwable) {}
                }
                quebrarLinhas(service, 1)
                alinhar(service, 1)
                resetarFonte(service)
                escrever(service, "Escaneie para validar\n")
            }

            // 6) RODAPÉ FINAL
            escrever(service, "Impresso em: ${dados.optString("impresso", "")}\n")
            linha(service)
            alinhar(service, 1)
            resetarFonte(service)
            escrever(service, "ÓTIMA SORTE!\n")
            escrever(service, "Guarde este comprovante.\n")
            linha(service)

            // Four blank lines are fed before cutting so the footer is not cut through.
            quebrarLinhas(service, 4)
            cortarPapel(service)
            // The commit is the last step, so everything above reaches the paper together.
            sairBuffer(service, true)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao imprimir bilhete", e)
            // The catch discards the buffer; on devices where buffering failed, whatever was
            // already sent has printed anyway.
            try { sairBuffer(service, false) } catch (ignor: Throwable) {}
            false
        }
    }

    private fun imprimirBlocoJogo(service: SunmiPrinterService, jogo: JSONObject) {
        // The whole block is printed at the bet font size in bold, and it is restored to normal
        // only at the end of the method.
        tamanhoFonte(service, FONTE_APOSTA)
        negritoOn(service)

        alinhar(service, 1)
        escrever(service, "SORTEIOS:\n")
        // Cada sorteio em sua linha com indentação
        alinhar(service, 0)
        // "turno" may hold several draws separated by "•", for example "A • B" prints two indented
        // lines, "A" and "B".
        val turnosStr = jogo.optString("turno", "").trim()
        val listaTurnos = turnosStr.split("•").map { it.trim() }.filter { it.isNotEmpty() }
        // If splitting leaves nothing, for instance a value made only of separators, the raw
        // trimmed string is printed as it stands.
        if (listaTurnos.isEmpty()) {
            if (turnosStr.isNotEmpty()) escrever(service, "  ${turnosStr}\n")
        } else {
            for (t in listaTurnos) escrever(service, "  ${t}\n")
        }

        alinhar(service, 1)
        escrever(service, "MODALIDADE:\n")
        alinhar(service, 0)
        escrever(service, "  ${jogo.optString("modalidade", "")}\n")

        linhaComColunas(
            service,
            "Valor unit.:",
            "R$ ${jogo.optString("valorUnitario", "")}",
            largura = LARGURA_APOSTA
        )
        // A non-negative "qtdApostas" wins. Otherwise the length of the "apostas" array is used,
        // and "0" is shown when neither exists.
        linhaComColunas(
            service,
            "Qtd. apostas:",
            jogo.optInt("qtdApostas", -1).takeIf { it >= 0 }?.toString()
                ?: jogo.optJSONArray("apostas")?.length()?.toString() ?: "0",
            largura = LARGURA_APOSTA
        )
        escrever(service, "Apostas:\n")

        // Without an "apostas" array the block prints only its header fields. Each `return@let`
        // below leaves just this block, so bold-off and the font reset still run.
        jogo.optJSONArray("apostas")?.let { apostas ->
            // Se o JSON já contiver '\n' (multi-linha), imprime como está.
            val temMultilinha = (0 until apostas.length()).any { apostas.optString(it, "").contains("\n") }
            // If any bet contains a newline, every bet is printed line by line as sent, with no
            // column layout, and blank bets are skipped.
            if (temMultilinha) {
                for (a in 0 until apostas.length()) {
                    val apostaBruta = apostas.optString(a, "")
                    if (apostaBruta.trim().isEmpty()) continue
                    apostaBruta.split("\n").forEach { linhaTxt ->
                        escrever(service, "$linhaTxt\n")
                    }
                }
                return@let
            }

            // Bets are trimmed and empty ones dropped before layout, so blank entries never take a
            // column slot.
            val listaApostas = mutableListOf<String>()
            for (a in 0 until apostas.length()) {
                apostas.optString(a, "").trim().takeIf { it.isNotEmpty() }?.let { listaApostas.add(it) }
            }
            if (listaApostas.isEmpty()) return@let

            val modalidade = jogo.optString("modalidade", "")
            // A bet counts as "surpresinha" either through the boolean flag or through the word
            // appearing anywhere in the modality name.
            val ehSurpresinhaUnica = jogo.optBoolean("surpresinha", false) ||
                modalidade.uppercase().contains("SURPRESINHA")

            // These bets always print one per line, whatever `obterApostasPorLinha` would return
            // for the modality.
            if (ehSurpresinhaUnica) {
                listaApostas.forEach { escrever(service, "$it\n") }
                return@let
            }

            // Column layout uses the count from the modality prefix. Example: "GRUPO" puts 4 bets
            // per line, and unmatched modalities fall back to one per line.
            val apostasPorLinha = obterApostasPorLinha(modalidade)
            if (apostasPorLinha > 1) {
                imprimirApostasEmColunas(service, listaApostas, apostasPorLinha)
            } else {
                listaApostas.forEach { escrever(service, "$it\n") }
            }
        }

        // Bold is turned off explicitly before the reset; the reset also turns it off and restores
        // normal size and left alignment for the next block.
        negritoOff(service)
        resetarFonte(service)
    }

    // =====================
    // LÓGICA DE IMPRESSÃO — RESULTADOS DOS SORTEIOS
    // =====================

    private fun imprimirResultados(service: SunmiPrinterService, dados: JSONObject): Boolean {
        return try {
            // Same buffer, feed, cut and commit framing as the ticket, so a failure partway
            // discards the sheet.
            entrarBuffer(service)

            // Logo no topo (helper não lança)
            imprimirLogo(service)

            val loja = dados.optString("loja", "RESULTADOS BANCA EXEMPLO")
            tituloCentralizado(service, loja)
            alinhar(service, 1)
            resetarFonte(service)
            rotuloValor(service, "Data", dados.optString("data", ""))
            rotuloValor(service, "Impresso", dados.optString("impresso", ""))
            linhaForte(service)

            val resultados = dados.optJSONArray("resultados")
            if (resultados != null) {
                for (i in 0 until resultados.length()) {
                    val r = resultados.getJSONObject(i)
                    // The font is reset before bold goes on, and `linhaComColunas` keeps it, so
                    // the heading prints bold with the same layout as `rotuloValor`.
                    resetarFonte(service)
                    negritoOn(service)
                    linhaComColunas(service, "Extração:", r.optString("extracao", ""))
                    negritoOff(service)
                    val numeros = r.optJSONArray("numeros")
                    if (numeros != null) {
                        for (j in 0 until numeros.length()) {
                            val n = numeros.getJSONObject(j)
                            resetarFonte(service)
                            // Each number prints as position, thousand and group on one indented
                            // line; missing fields print as empty text.
                            escrever(service, "  ${n.optString("pos", "")}º  ${n.optString("milhar", "")}  ${n.optString("grupo", "")}\n")
                        }
                    }
                    rotuloValor(service, "Soma", r.optString("soma", ""))
                    linha(service)
                }
            }

            // Four line feeds before the cut, the same spacing the ticket uses.
            quebrarLinhas(service, 4)
            cortarPapel(service)
            sairBuffer(service, true)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao imprimir resultados", e)
            // The same discard-on-failure path as the other print routines.
            try { sairBuffer(service, false) } catch (ignor: Throwable) {}
            false
        }
    }

    // =====================
    // LÓGICA DE IMPRESSÃO — RELATÓRIO
    // =====================

    private fun imprimirRelatorio(service: SunmiPrinterService, dados: JSONObject): Boolean {
        return try {
            entrarBuffer(service)

            // Logo no topo (helper não lança)
            imprimirLogo(service)

            val loja = dados.optString("loja", "BANCA EXEMPLO")
            tituloCentralizado(service, loja)
            alinhar(service, 1)
            // After the store title, the report title is printed centred at title size and bold,
            // with a default "RELATÓRIO" when "titulo" is absent.
            tamanhoFonte(service, FONTE_TITULO)
            negritoOn(service)
            escrever(service, "${dados.optString("titulo", "RELATÓRIO")}\n")
            negritoOff(service)
            resetarFonte(service)
            rotuloValor(service, "Data", dados.optString("data", ""))
            linhaForte(service)
            rotuloValor(service, "Agente", dados.optString("agente", ""))
            rotuloValor(service, "Débitos Ant.", dados.optString("debitosAnterior", ""))
            rotuloValor(service, "Saldos Ant.", dados.optString("saldoAnterior", ""))
            rotuloValor(service, "Vendas", dados.optString("vendas", ""))
            rotuloValor(service, "Comissão", dados.optString("comissao", ""))
            rotuloValor(service, "Caixas/Outros", dados.optString("caixas", ""))
            rotuloValor(service, "Prêmios", dados.optString("premios", ""))
            rotuloValor(service, "Pagamentos", dados.optString("pagamentos", ""))
            linhaForte(service)
            alinhar(service, 1)
            resetarFonte(service)
            negritoOn(service)
            escrever(service, "SALDO FINAL\n")
            negritoOff(service)
            quebrarLinhas(service, 1)
            // Sign and balance are joined with a space, so an empty "sinal" leaves a leading space
            // in the centred text.
            destaqueCentralizado(service, "${dados.optString("sinal", "")} ${dados.optString("saldoFinal", "")}")
            quebrarLinhas(service, 1)
            resetarFonte(service)
            escrever(service, "Impresso: ${dados.optString("impresso", "")}\n")
            linhaForte(service)

            quebrarLinhas(service, 4)
            cortarPapel(service)
            sairBuffer(service, true)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao imprimir relatório", e)
            try { sairBuffer(service, false) } catch (ignor: Throwable) {}
            false
        }
    }

    // =====================
    // LÓGICA DE IMPRESSÃO — COMPROVANTE DE PREMIO
    // =====================

    private fun imprimirPremio(service: SunmiPrinterService, dados: JSONObject): Boolean {
        return try {
            entrarBuffer(service)

            // Logo no topo (helper não lança)
            imprimirLogo(service)

            val loja = dados.optString("loja", "BANCA EXEMPLO")
            tituloCentralizado(service, loja)
            alinhar(service, 1)
            tamanhoFonte(service, FONTE_TITULO)
            negritoOn(service)
            escrever(service, "COMPROVANTE DE PRÊMIO\n")
            negritoOff(service)
            resetarFonte(service)
            linhaForte(service)
            rotuloValor(service, "Matrícula", dados.optString("matricula", ""))
            rotuloValor(service, "Bilhete", dados.optString("bilhete", ""))
            rotuloValor(service, "Data", dados.optString("data", ""))
            linha(service)
            // The prize amount goes through `destaqueCentralizado`, so it is printed centred, bold
            // and at the larger size.
            destaqueCentralizado(service, "VALOR: ${dados.optString("valor", "")}")
            linhaForte(service)
            resetarFonte(service)
            escrever(service, "Impresso em: ${dados.optString("impresso", "")}\n")

            quebrarLinhas(service, 4)
            cortarPapel(service)
            sairBuffer(service, true)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao imprimir prêmio", e)
            try { sairBuffer(service, false) } catch (ignor: Throwable) {}
            false
        }
    }

    /**
     * Sizes are the float values passed to the service's font call; the widths are character
     * counts per line, matched to `FONTE_NORMAL` for `LARGURA_LINHA` and to `FONTE_APOSTA` for
     * `LARGURA_APOSTA`.
     */
    companion object {
        private const val TAG = "SunmiBridge"

        // Fontes
        private const val FONTE_NORMAL = 24f
        private const val FONTE_TITULO = 28f
        private const val FONTE_APOSTA = 30f
        private const val FONTE_DESTAQUE = 32f
        private const val FONTE_TOTAL_GIGANTE = 48f

        // Layout em caracteres
        private const val LARGURA_LINHA = 32
        /**
         * This narrower width is used only inside game blocks, where the larger bet font fits
         * fewer characters per line.
         */
        private const val LARGURA_APOSTA = 24

        // QR code
        private const val QR_MODULE_SIZE = 8
        /**
         * Passed straight to `printQRCode` together with the module size, on both the first
         * attempt and the retry.
         */
        private const val QR_ERROR_LEVEL = 2

        // Logo: % da largura útil da impressora
        private const val PERCENTUAL_LOGO = 0.55
    }
}
