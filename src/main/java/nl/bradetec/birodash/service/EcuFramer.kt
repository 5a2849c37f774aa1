package nl.bradetec.birodash.service

import nl.bradetec.birodash.data.EcuFrame

// Cuts the ECU's byte stream into frames: sync on the preamble, take the 300-byte frame that starts
// there and parse it. A frame that fails its checksum loses only its first byte, so the search
// resumes at the next preamble, which may lie inside it.
class EcuFramer(private val onSample: (EcuFrame.Sample) -> Unit) {
    private var buf = ByteArray(0)

    fun feed(bytes: ByteArray, length: Int = bytes.size) {
        buf += bytes.copyOf(length)
        while (true) {
            val at = (0..buf.size - EcuFrame.PREAMBLE.size).firstOrNull { i ->
                EcuFrame.PREAMBLE.indices.all { buf[i + it] == EcuFrame.PREAMBLE[it] }
            }
            if (at == null) {
                // Keep a tail that may be the start of a preamble.
                buf = buf.copyOfRange(maxOf(0, buf.size - EcuFrame.PREAMBLE.size + 1), buf.size)
                return
            }
            if (buf.size - at < EcuFrame.SIZE) {
                buf = buf.copyOfRange(at, buf.size)
                return
            }
            val sample = EcuFrame.parse(buf.copyOfRange(at, at + EcuFrame.SIZE))
            if (sample != null) onSample(sample)
            buf = buf.copyOfRange(if (sample != null) at + EcuFrame.SIZE else at + 1, buf.size)
        }
    }
}
