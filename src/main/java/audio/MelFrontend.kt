package audio

/** The mel front end's tables: the analysis window, the FFT twiddles and the sparse filterbank. */
class MelFrontend(
    val window: FloatArray,
    val melFilters: DoubleArray,
    val cosTable: DoubleArray,
    val sinTable: DoubleArray,
    val filterbank: List<List<Pair<Int, Double>>>
)
