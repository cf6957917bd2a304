/*
 * Turns an audio file into text with two ONNX models, in streaming fashion. The constructor checks
 * the model folder's settings, loads the vocabulary and the spectrum tables, and opens the encoder
 * and reader sessions. transcribe cuts the decoded samples into overlapping windows and turns each
 * window into log-mel features. The encoder output is stretched by inputFeatureTimeScale and read
 * into per-frame logits, which feed a greedy token list and a BeamScorer beam search. At the end
 * the best beam's words get their capitals and punctuation from the greedy tokens, matched by
 * frame time.
 */
package app.asr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import audio.CancelSignal
import audio.MelFrontend
import media.AudioDecoder
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns three resources that close() releases: the language model and two sessions. They are
 * created in the constructor, and transcribe uses them but leaves them open.
 */
class Transcriber(@JvmField val modelDir: File) : Closeable {
    val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    /**
     * Read from mobile.json and checked to lie in 1.0..2.0. It stretches the encoder tokens in
     * time, and it also converts frame counts to seconds.
     */
    val inputFeatureTimeScale: Double
    val vocab: ArrayList<String>
    val melFrontend: MelFrontend
    val languageModel: LanguageModel
    val encoderSession: OrtSession
    val readerSession: OrtSession

    init {
        // Модель файлдарының нұсқасы мен параметрлерін тексереміз.
        val config = JSONObject(File(modelDir, "mobile.json").readText())
        // Every fixed size below is checked against the settings file, so a model built with other
        // sizes fails here rather than producing wrong tensor shapes later.
        require(
            config.getInt("schemaVersion") == 1 &&
                config.getString("runtimeId") == "egr2-onnx-v1" &&
                config.getInt("encoderFrames") == FRAMES &&
                config.getInt("sampleRate") == SAMPLE_RATE &&
                config.getInt("featureSize") == FEATURE_SIZE &&
                config.getInt("windowSamples") == WINDOW_SAMPLES &&
                config.getInt("contextTokens") == CONTEXT_TOKENS &&
                config.getInt("samplesPerToken") == SAMPLES_PER_TOKEN
        ) { "Бұл модельге қолданбаның жаңа тану модулі қажет." }
        inputFeatureTimeScale = config.getDouble("inputFeatureTimeScale")
        require(inputFeatureTimeScale in 1.0..2.0)

        val tokens = JSONArray(File(modelDir, "vocab.json").readText())
        vocab = ArrayList<String>().apply {
            for (i in 0 until tokens.length()) add(tokens.getString(i))
        }
        // Ids 0 and 1 are the blank and the unknown token. Later code relies on this: id 0
        // collapses as blank, and id 1 is shown as U+FFFD.
        require(vocab.size > 2 && vocab.subList(0, 2) == listOf("<blank>", "<unk>"))

        // Терезе мен тригонометриялық кестелерді бір рет есептеп аламыз.
        val windowSource = ByteBuffer.wrap(File(modelDir, "window.f32").readBytes())
            .order(ByteOrder.LITTLE_ENDIAN)
            .asFloatBuffer()
        // window.f32 must hold exactly WINDOW_LENGTH little-endian floats. This is checked below,
        // after both files are read.
        val window = FloatArray(windowSource.remaining())
        windowSource.get(window)

        val filterSource = ByteBuffer.wrap(File(modelDir, "mel_filters.f64").readBytes())
            .order(ByteOrder.LITTLE_ENDIAN)
            .asDoubleBuffer()
        val melFilters = DoubleArray(filterSource.remaining())
        filterSource.get(melFilters)

        // The twiddle factors e^(-2πik/N) for k < N/2. A radix-2 FFT needs only this half circle.
        val cosTable = DoubleArray(N_FFT / 2) { cos(-2.0 * PI * it / N_FFT) }
        val sinTable = DoubleArray(N_FFT / 2) { sin(-2.0 * PI * it / N_FFT) }
        // The filter file is laid out bin-major: the weight for bin b and mel band m sits at
        // b*FEATURE_SIZE+m, over 257 = N_FFT/2+1 bins.
        require(window.size == WINDOW_LENGTH && melFilters.size == 257 * FEATURE_SIZE) { "Дыбыс сүзгілері бүлінген." }

        // 257 FFT бак × 128 мель — тек нөлге тең емес коэффициенттер сақталады.
        val filterbank = ArrayList<ArrayList<Pair<Int, Double>>>()
        // Transposes the bin-major table into one sparse row per mel band. Each row holds (bin,
        // weight) pairs, so a band's energy sums only its nonzero bins.
        for (mel in 0 until FEATURE_SIZE) {
            val row = ArrayList<Pair<Int, Double>>()
            for (bin in 0 until (N_FFT / 2) + 1) {
                melFilters[bin * FEATURE_SIZE + mel].takeIf { it != 0.0 }?.let {
                    row.add(bin to it)
                }
            }
            filterbank.add(row)
        }
        melFrontend = MelFrontend(window, melFilters, cosTable, sinTable, filterbank)

        languageModel = LanguageModel(modelDir)

        // The try blocks are nested so that a failure to open either session closes what was
        // already opened. If reader.onnx fails, the encoder session is closed first and then the
        // language model.
        try {
            encoderSession = OrtSession.SessionOptions().use { options ->
                options.setIntraOpNumThreads(2)
                options.setInterOpNumThreads(1)
                options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                env.createSession(File(modelDir, "encoder.onnx").path, options)
            }
            try {
                readerSession = OrtSession.SessionOptions().use { options ->
                    options.setIntraOpNumThreads(2)
                    options.setInterOpNumThreads(1)
                    options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                    env.createSession(File(modelDir, "reader.onnx").path, options)
                }
            } catch (exception: Exception) {
                encoderSession.close()
                throw exception
            }
        } catch (exception: Exception) {
            languageModel.close()
            throw exception
        }
    }

    /**
     * Closes in the reverse order of creation.
     */
    override fun close() {
        readerSession.close()
        encoderSession.close()
        languageModel.close()
    }

    /**
     * Returns "text", "duration" in seconds (total decoded samples / 16000) and "segments", which
     * is the number of windows that produced tokens. Cancellation surfaces as
     * IllegalStateException thrown from decodeChunk.
     */
    fun transcribe(
        file: File,
        cancelSignal: CancelSignal,
        progress: (Double, Double, String) -> Unit
    ): Map<String, Any> {
        // Жүгіргі (streaming) режим: аудио блоктары келген сайын өңделеді.
        val scorer = BeamScorer(vocab, languageModel)
        // Holds the samples left over after the last full window. It is carried between decoder
        // callbacks and decoded once more as the final window.
        var pending = FloatArray(0)
        val tokens = ArrayList<Int>()
        // analyzedTokens counts unscaled encoder tokens, and it is where the next window starts.
        // readyTokens counts scaled frames already appended to tokens and to the beam search.
        var analyzedTokens = 0
        var readyTokens = 0
        var segments = 0
        var totalSamples = 0L
        var totalDuration = 0.0

        fun decodeChunk(chunk: FloatArray, final: Boolean) {
            if (cancelSignal.isCancelled()) throw IllegalStateException("Тану тоқтатылды.")
            // Gives ceil(frames/4). For a full window, (480000-161)/160 = 2998, so there are 2999
            // frames and (2998+4)/4 = 750 tokens, the same as 480000/640. Chunks shorter than 161
            // samples return here with no tokens.
            var tokenCount = if (chunk.size < 161) 0 else ((chunk.size - 161) / 160 + 4) / 4
            if (tokenCount == 0) return

            // This check runs after the empty-chunk return, so a leftover of fewer than 161
            // samples is silently dropped.
            require(chunk.size <= WINDOW_SAMPLES && chunk.all { it.isFinite() }) { "Аудио дерегі жарамсыз." }
            val frameCount = if (chunk.size < 161) 0 else (chunk.size - 161) / HOP_LENGTH + 1
            // Features are stored frame-major, at frame*FEATURE_SIZE+band. Frames past frameCount
            // stay zero and have mask 0, so a short final window is padded up to FRAMES.
            val features = FloatArray(FRAMES * FEATURE_SIZE)
            val attentionMask = FloatArray(FRAMES)
            val left = DoubleArray(N_FFT)
            val right = DoubleArray(N_FFT)
            val power = DoubleArray((N_FFT / 2) + 1)
            for (frame in 0 until frameCount) {
                left.fill(0.0)
                right.fill(0.0)
                for (index in 0 until WINDOW_LENGTH) {
                    // Each frame is centred on frame*HOP_LENGTH. The first frame reaches 160
                    // samples before the chunk starts, and those positions read as zero. Only the
                    // first 320 of the 512 FFT slots are filled; the rest are zero padding.
                    val sourceIndex = frame * HOP_LENGTH + index - WINDOW_LENGTH / 2
                    left[index] =
                        if (sourceIndex in chunk.indices) (chunk[sourceIndex] * melFrontend.window[index]).toDouble() else 0.0
                }
                // Бит-реверсті ретке келтіру.
                for (index in 0 until N_FFT) {
                    // Reverses the low 9 bits, since 32-23 = 9 and 512 = 2^9. For example, index 1
                    // maps to 256. The index < reversed test swaps each pair only once.
                    val reversed = Integer.reverse(index) ushr 23
                    if (index < reversed) {
                        val oldLeft = left[index]
                        left[index] = left[reversed]
                        left[reversed] = oldLeft
                    }
                }

                // Итеративті FFT: left — нақты бөлігі, right — жорамал бөлігі.
                var blockSize = 2
                while (blockSize <= N_FFT) {
                    val halfBlock = blockSize / 2
                    for (blockStart in 0 until N_FFT step blockSize) {
                        for (offset in 0 until halfBlock) {
                            // In a block of size s, the twiddle step is N_FFT/s. For s = 2 only
                            // index 0 is used, and for s = 512 every table entry is used.
                            val twiddleIndex = offset * N_FFT / blockSize
                            val top = blockStart + offset
                            val bottom = top + halfBlock
                            val bottomLeft = left[bottom]
                            val cosine = melFrontend.cosTable[twiddleIndex]
                            val bottomRight = right[bottom]
                            val sine = melFrontend.sinTable[twiddleIndex]
                            val productA = bottomLeft * cosine - bottomRight * sine
                            val productB = bottomRight * cosine + bottomLeft * sine
                            left[bottom] = left[top] - productA
                            right[bottom] = right[top] - productB
                            left[top] += productA
                            right[top] += productB
                        }
                    }
                    blockSize *= 2
                }
                for (tone in 0 until (N_FFT / 2) + 1) {
                    // Stores the magnitude sqrt(re²+im²) for bins 0..256. The mel bands are
                    // weighted sums of these values.
                    power[tone] = hypot(left[tone], right[tone])
                }
                for (band in 0 until FEATURE_SIZE) {
                    val energy = melFrontend.filterbank[band].fold(0.0) { total, coefficient ->
                        total + power[coefficient.first] * coefficient.second
                    }
                    // LOG_GUARD keeps ln finite when a band's energy is zero: silence gives
                    // ln(0.001).
                    features[frame * FEATURE_SIZE + band] = ln(energy + LOG_GUARD).toFloat()
                }
                attentionMask[frame] = 1.0f
            }

            val flattenedFrames = OnnxTensor.createTensor(
                env,
                FloatBuffer.wrap(features),
                longArrayOf(1, FRAMES.toLong(), FEATURE_SIZE.toLong())
            ).use { audioTensor ->
                OnnxTensor.createTensor(
                    env,
                    FloatBuffer.wrap(attentionMask),
                    longArrayOf(1, FRAMES.toLong())
                ).use { maskTensor ->
                    encoderSession.run(
                        mapOf("features" to audioTensor, "mask" to maskTensor),
                        setOf("encoded")
                    ).use { encoderOutput ->
                        val encoderBuffer = (encoderOutput.get(0) as OnnxTensor).floatBuffer
                        val frames = FloatArray(encoderBuffer.remaining())
                        encoderBuffer.get(frames)
                        frames
                    }
                }
            }
            // The encoder always returns 750 tokens of width 512. Only the first tokenCount tokens
            // are read below.
            require(flattenedFrames.size == WINDOW_SAMPLES / SAMPLES_PER_TOKEN * TOKEN_WIDTH) { "Энкодер өлшемі сәйкес емес." }

            // Энкодер токендерін уақыт масштабына сызықтық интерполяциямен созамыз.
            val inputTokenCount = tokenCount.toDouble()
            // For example, 750 tokens at scale 1.5 become 1125.
            val targetTokenCount = Math.rint(inputTokenCount * inputFeatureTimeScale).toInt()
            val resampled = FloatArray(targetTokenCount * TOKEN_WIDTH)
            for (targetToken in 0 until targetTokenCount) {
                // Maps the centres of target cells onto source cells. At scale 1.5, target 1 gives
                // 1.5*750/1125-0.5 = 0.5, which blends tokens 0 and 1 equally. Positions at the
                // ends clamp to the first and last tokens.
                val sourcePosition = maxOf(
                    0.0,
                    (targetToken + 0.5) * inputTokenCount / targetTokenCount - 0.5
                )
                val leftToken = minOf(tokenCount - 1, sourcePosition.toInt())
                val rightToken = minOf(tokenCount - 1, leftToken + 1)
                val weight = (sourcePosition - leftToken).toFloat()
                for (dimension in 0 until TOKEN_WIDTH) {
                    val leftValue = flattenedFrames[leftToken * TOKEN_WIDTH + dimension]
                    val rightValue = flattenedFrames[rightToken * TOKEN_WIDTH + dimension]
                    resampled[targetToken * TOKEN_WIDTH + dimension] =
                        leftValue * (1.0f - weight) + rightValue * weight
                }
            }
            val scaledTokenCount = resampled.size / TOKEN_WIDTH
            val reader = OnnxTensor.createTensor(
                env,
                FloatBuffer.wrap(resampled),
                longArrayOf(1, scaledTokenCount.toLong(), TOKEN_WIDTH.toLong())
            ).use { sequenceTensor ->
                OnnxTensor.createTensor(
                    env,
                    LongBuffer.wrap(longArrayOf(scaledTokenCount.toLong())),
                    longArrayOf(1)
                ).use { lengthTensor ->
                    readerSession.run(
                        mapOf("encoded" to sequenceTensor, "lengths" to lengthTensor),
                        setOf("logits")
                    ).use { readerOutput ->
                        val readerBuffer = (readerOutput.get(0) as OnnxTensor).floatBuffer
                        val logits = FloatArray(readerBuffer.remaining())
                        readerBuffer.get(logits)
                        // The logits are laid out frame-major, with vocab.size scores per scaled
                        // frame.
                        require(logits.size == scaledTokenCount * vocab.size && logits.all { it.isFinite() }) { "Тану нәтижесі жарамсыз." }
                        logits
                    }
                }
            }

            // Осы бөліктің жаңа кадрларын алдыңғы нәтижеге жалғаймыз.
            if (!final) tokenCount--
            val chunkStart = Math.rint(analyzedTokens * inputFeatureTimeScale).toInt()
            // Each window after the first re-reads the previous one's last 96 tokens as context.
            // For scale 1: the first window emits frames 0..748, because a non-final window drops
            // its last token. The next window starts at token 653, so jointStart = 96 and frames
            // 96..748 become the absolute frames 749..1401.
            val jointStart = readyTokens - chunkStart
            val coveredEnd = minOf(
                reader.size / vocab.size,
                Math.rint((analyzedTokens + tokenCount) * inputFeatureTimeScale).toInt() - chunkStart
            )
            // The new frames must continue exactly where tokens ends. Any gap or overlap is
            // rejected.
            require(jointStart >= 0 && jointStart < coveredEnd && chunkStart + jointStart == tokens.size) { "Аудио бөліктері біріктірілмеді." }
            for (frame in jointStart until coveredEnd) {
                val base = vocab.size * frame
                var bestToken = 0
                // Greedy argmax for each frame. On a tie the lower id wins, because the comparison
                // is strict. This greedy list is used only for capitals, punctuation and word
                // timing at the end.
                for (classIndex in 1 until vocab.size) if (reader[base + classIndex] > reader[base + bestToken]) bestToken =
                    classIndex
                tokens.add(bestToken)
            }
            // One beam-search step runs per emitted frame, so scorer.offset and the indexes into
            // tokens count the same scaled frames.
            val frameLogits = reader.copyOfRange(vocab.size * jointStart, vocab.size * coveredEnd)
            val model = scorer.model
            val contextWords = scorer.contextWords
            val vocabularySize = scorer.vocabulary.size
            for (frameStart in frameLogits.indices step vocabularySize) {
                var maxLogit = Float.NEGATIVE_INFINITY
                for (token in 0 until vocabularySize) maxLogit = maxOf(maxLogit, frameLogits[frameStart + token])
                // Subtracting the maximum logit keeps exp from overflowing. It does not change the
                // softmax.
                val probabilities = FloatArray(vocabularySize) { exp(frameLogits[frameStart + it] - maxLogit) }
                val totalProbability = BeamScorer.sumRange(probabilities, 0, vocabularySize)
                val classProbabilities = FloatArray(contextWords.size)
                for (token in 0 until vocabularySize) {
                    // Sums the probabilities of all tokens that scorer.vocabIds maps to the same
                    // class, so one class can gather several vocabulary entries.
                    classProbabilities[scorer.vocabIds[token]] += probabilities[token] / totalProbability
                }
                // A tiny positive floor keeps ln away from zero for classes that receive no
                // probability.
                val logProbabilities = FloatArray(contextWords.size) { ln(maxOf(classProbabilities[it], 1.1754944E-38f)) }
                // Class 0 is handled as blank below. Lowering its log score makes non-blank paths
                // more likely.
                logProbabilities[0] -= model.blankPenalty
                val maxLogProbability = logProbabilities.maxOrNull()!!
                val logitsNormalized = FloatArray(contextWords.size) { logProbabilities[it] - maxLogProbability }
                val expNormalized = FloatArray(contextWords.size) { exp(logitsNormalized[it]) }
                // A log-sum-exp of the shifted values. Subtracting it renormalizes the classes
                // after the blank penalty. The result is then clamped between ln(1e-15) and 0.
                val localTotalProbability = ln(BeamScorer.sumRange(expNormalized, 0, expNormalized.size))
                val logProbabilitiesNormalized = FloatArray(contextWords.size) {
                    minOf(0f, maxOf(ln(1e-15f), logitsNormalized[it] - localTotalProbability))
                }
                val bestTokenId = logProbabilitiesNormalized.indices.maxByOrNull { logProbabilitiesNormalized[it] }!!
                val newBeams = LinkedHashMap<LookupKey, Beam>()
                // Keeps classes at or above beamPruneLogp. The best class is always kept, so every
                // frame extends at least one class.
                val informativeIds = logProbabilitiesNormalized.indices.filter {
                    logProbabilitiesNormalized[it] >= model.beamPruneLogp || it == bestTokenId
                }
                for (informativeId in informativeIds) {
                    for (previousBeam in scorer.startStates) {
                        val beamCopy =
                            Beam.copy(previousBeam, previousBeam.acoustic + logProbabilitiesNormalized[informativeId], 0)
                        // Blank, or a repeat of the previous class, adds no text, as in CTC
                        // collapsing. A non-blank repeat only moves the current word's end to this
                        // frame.
                        if (informativeId == 0 || informativeId == previousBeam.last) {
                            if (informativeId != 0) beamCopy.end = scorer.offset + 1
                        } else if (contextWords[informativeId] == " ") {
                            scorer.commitWord(beamCopy)
                        } else {
                            if (beamCopy.part.isEmpty()) beamCopy.start = scorer.offset
                            beamCopy.part += contextWords[informativeId]
                            beamCopy.end = scorer.offset + 1
                        }
                        beamCopy.last = informativeId
                        // Beams that agree on committed text, last class and open part are the
                        // same hypothesis, so they are merged.
                        val key = LookupKey(
                            beamCopy.text,
                            informativeId,
                            beamCopy.part
                        )
                        val oldBeam = newBeams[key]
                        // Log-add: ln(e^a + e^b) = max + ln(1 + e^-|a-b|). For a = b = -1 this
                        // gives -1 + ln 2 ≈ -0.307. The merged score is kept on the newer copy,
                        // which replaces the older one.
                        if (oldBeam != null) {
                            val first = oldBeam.acoustic
                            val second = beamCopy.acoustic
                            beamCopy.acoustic =
                                maxOf(first, second) + ln(exp(-abs(first - second).toDouble()) + 1.0).toFloat()
                        }
                        newBeams[key] = beamCopy
                    }
                }
                val sortedBeams = newBeams.values.sortedWith(BeamComparator(scorer))
                // Only the first beamWidth beams in BeamComparator order survive, and of those
                // only beams scoring at least the first beam's score plus tokenMinLogp.
                val leadScore = scorer.score(sortedBeams.first()) + model.tokenMinLogp
                // The next frame's beams are the first beamWidth beams in comparator order whose
                // score is at least leadScore. For example, with a lead score of -5 and
                // tokenMinLogp of -10, a beam at -16 is dropped.
                val nextStartStates = ArrayList<Beam>()
                for (beam in sortedBeams.take(model.beamWidth)) {
                    if (scorer.score(beam) >= leadScore) nextStartStates.add(beam)
                }
                scorer.startStates = nextStartStates
                scorer.offset++
            }
            // Marks the absolute scaled frame where the next window's appending must begin.
            readyTokens = chunkStart + coveredEnd
            segments++
            val elapsedDuration = readyTokens * TOKEN_SECONDS / inputFeatureTimeScale
            val inputAudioSeconds = totalDuration
            // Progress reports seconds decoded so far, the duration from the decoder, and the last
            // 120 characters of the leading beam's text plus its open word.
            val liveText = scorer.startStates.maxByOrNull { scorer.score(it) }?.let {
                (it.text + " " + it.part).trim()
            } ?: ""
            progress(elapsedDuration, inputAudioSeconds, liveText.takeLast(120))
            // For a full window this adds 749 - 96 = 653 tokens. That matches the stride, so the
            // next window starts 96 tokens back.
            if (!final) analyzedTokens += tokenCount - CONTEXT_TOKENS
        }

        // The first callback records the input's duration. The second receives blocks of samples
        // and decodes every full window as soon as one is available.
        AudioDecoder.decode(
            file,
            cancelSignal,
            { seconds: Double -> totalDuration = seconds },
            { samples: FloatArray ->
                totalSamples += samples.size
                // Blocks of any size are appended to the leftover from earlier blocks, so windows
                // can span block boundaries.
                var buffered = pending + samples
                // Толық терезелерді өңдеп, соңғы контекстті келесі терезеге қалдырамыз.
                while (buffered.size >= WINDOW_SAMPLES) {
                    decodeChunk(buffered.copyOfRange(0, WINDOW_SAMPLES), false)
                    // Each window advances by 417920 samples (653 tokens), keeping the last 62080
                    // samples as overlap for the next window.
                    buffered = buffered.copyOfRange(WINDOW_STRIDE_SAMPLES, buffered.size)
                }
                pending = buffered
            }
        )

        val leftover = pending
        // The final window keeps its last token, because the decrement applies only to non-final
        // windows.
        if (leftover.isNotEmpty()) decodeChunk(leftover, true)
        val finalTimeScale = TOKEN_SECONDS / inputFeatureTimeScale

        // Соңғы сөзді бекітіп, тіл моделінің сөйлем соңы бағасын қосамыз.
        val advanced = LinkedHashMap<String, Beam>()
        for (beam in scorer.startStates) {
            // Each surviving beam is copied, its pending word is committed, and an end-of-sentence
            // n-gram score weighted by lmWeight is added to its language score.
            val scoredBeam = Beam.copy(beam, 0f, 0x80)
            scorer.commitWord(scoredBeam)
            val model = scorer.model
            // The factor ln(10) converts this score, taken as a base-10 log value, to natural-log
            // units.
            val bonus = model.lmWeight * model.scoreNgram(model.eosId, scoredBeam.history as List<Int>)
            scoredBeam.language += ln(10.0) * bonus
            // Beams that end up with the same text are merged with the same log-add used during
            // the search.
            val existing = advanced[scoredBeam.text]
            if (existing != null) {
                val first = existing.acoustic
                val second = scoredBeam.acoustic
                scoredBeam.acoustic = maxOf(first, second) + ln(exp(-abs(first - second).toDouble()) + 1.0).toFloat()
            }
            advanced[scoredBeam.text] = scoredBeam
        }
        // If no beam survives, the text is empty.
        val bestBeam = advanced.values
            .maxByOrNull { scorer.score(it) }

        val text = bestBeam?.let { best ->
            val segmentsWithWords = ArrayList<Word>()
            for (segment in best.words) {
                // Copies are taken so that the case and punctuation edits below do not touch the
                // beam's own Word objects.
                segmentsWithWords.add(Word((segment as Word).text, segment.start, segment.end))
            }

            // Жарамды токендерден сөздер мен тыныс белгілерін жинаймыз.
            val words = ArrayList<Word>()
            val punctuation = ArrayList<Pair<Int, String>>()
            var currentWord = ""
            var wordStart = 0
            var caretEnd = 0
            var previousId = -1
            val punctuationTokens = listOf(".", ",", "?", "!", ":", ";")
            // Builds words from the greedy tokens. Blanks and repeats add nothing, but a repeat
            // extends the open word's end. A piece starting with a letter or digit extends the
            // word. Any other piece closes the word and is kept only if it is one of the listed
            // punctuation marks.
            for ((index, id) in tokens.withIndex()) {
                if (id == 0 || id == previousId) {
                    if (!currentWord.isEmpty() && id != 0) caretEnd = index + 1
                } else {
                    val piece = if (id == 1) "\uFFFD" else scorer.vocabulary[id]
                    if (piece.firstOrNull()?.isLetterOrDigit() == true) {
                        if (currentWord.isEmpty()) wordStart = index
                        currentWord += piece
                        caretEnd = index + 1
                    } else {
                        if (!currentWord.isEmpty()) {
                            words.add(Word(currentWord, wordStart, caretEnd))
                            currentWord = ""
                        }
                        if (piece in punctuationTokens) {
                            punctuation.add(index to piece)
                        }
                    }
                }
                previousId = id
            }
            if (!currentWord.isEmpty()) words.add(Word(currentWord, wordStart, caretEnd))

            // Сөздің жазылуын уақыты ең көп қабаттасатын токен сөзімен түзетеміз.
            for (segment in segmentsWithWords) {
                // Times are frame indexes with exclusive ends, so overlap is min(end) - max(start)
                // and must be positive. A beam word that no greedy word overlaps is left
                // unchanged.
                val start = segment.start
                val end = segment.end
                val candidates = words.filter { other ->
                    minOf(other.end, end) > maxOf(other.start, start)
                }
                val match = candidates.maxByOrNull { other ->
                    minOf(other.end, end) - maxOf(other.start, start)
                } ?: continue
                // If the two words match apart from case, the greedy spelling wins, capitals
                // included.
                if (BeamScorer.lowercase(match.text) == BeamScorer.lowercase(segment.text)) {
                    segment.text = match.text
                    continue
                }
                if (!match.text.first().isUpperCase()) continue
                // Capitalizes the first letter only when the greedy word starts within 0.15 s. At
                // scale 1 a frame lasts 0.04 s, so starts up to 3 frames apart qualify.
                if (abs(match.start - segment.start) * finalTimeScale > 0.15) continue
                segment.text = segment.text.take(1).uppercase(Locale.ROOT) + segment.text.drop(1)
            }

            // Тыныс белгісін уақыты жақын сөзге жалғаймыз.
            for ((caretIndex, sign) in punctuation) {
                // Attaches each mark to the beam word whose end frame is nearest the mark's frame.
                // The mark is skipped if that word is more than 0.32 s away (8 frames at scale 1),
                // or if its last three characters already contain the mark.
                val target = segmentsWithWords.minByOrNull { abs(it.end - caretIndex) } ?: continue
                if (abs(target.end - caretIndex) * finalTimeScale > 0.32) continue
                if (target.text.takeLast(3).contains(sign)) continue
                target.text += sign
            }
            segmentsWithWords.joinToString(" ") { it.text }
        } ?: ""

        // This is based on the samples actually decoded, not on the duration the decoder reported.
        val duration = totalSamples / SAMPLE_RATE.toDouble()
        progress(duration, duration, text.takeLast(120))
        return mapOf(
            "text" to text, "duration" to duration,
            "segments" to segments
        )
    }

    private companion object {
        /**
         * The number of 10 ms frames in a 30 s window: 480000 samples at a hop of 160 gives 2999.
         */
        const val FRAMES = 2999
        const val SAMPLE_RATE = 16000
        const val FEATURE_SIZE = 128
        const val WINDOW_SAMPLES = 480000
        /**
         * Each window holds 750 tokens of 640 samples (0.04 s each). The stride derived below is
         * (750-1-96)*640 = 417920 samples.
         */
        const val CONTEXT_TOKENS = 96
        const val SAMPLES_PER_TOKEN = 640
        const val WINDOW_LENGTH = 320
        const val HOP_LENGTH = 160
        const val N_FFT = 512
        const val TOKEN_WIDTH = 512
        const val TOKEN_SECONDS = 0.04
        const val LOG_GUARD = 0.001

        // Толық емес терезеде соңғы токен мен контекст токендері келесі терезеде қайта өңделеді.
        const val WINDOW_STRIDE_SAMPLES =
            (WINDOW_SAMPLES / SAMPLES_PER_TOKEN - 1 - CONTEXT_TOKENS) * SAMPLES_PER_TOKEN
    }
}
