/*
 * Estimates the video frame rate of one MPEG-2 transport stream segment from the presentation
 * timestamps of its video PES packets. analysis() steps through the buffer packet by packet, and
 * readPacket sends each packet that starts a payload to one of three readers. readPat records the
 * first program's PMT PID, and readPmt records the first video elementary stream PID. Once a video
 * PID is known, readPes collects PTS values into a set. When no PID is passed in, a PAT must come
 * before its PMT, and the PMT before the video packets; when a PID is passed in, PAT and PMT are
 * never read.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log
import elnerix.cordova.plugin.VideoPlayer.Common_Utils

/**
 * MPEG2-TS セグメントの解析
 * <p>
 *     188バイトのパケットを順に読み、PAT → PMT で映像のPIDを求め、その PES ヘッダの PTS (90kHz) からフレームレートを求める。
 *     フレームレート = (PTSの数 - 1) × 90000 / (PTSの最大 - 最小)。PTSは並べ替えて使うため B フレームの順序に左右されない。
 * </p>
 * @param _buffer TSセグメントのデータ
 * @param _videoPid 映像のPID (null の場合は PAT / PMT から求める)
 */
@OptIn(ExperimentalUnsignedTypes::class)
class AnalysisMpeg2ts(_buffer: UByteArray, _videoPid: Int?)
{
    companion object {
        private val s_ClassName = AnalysisMpeg2ts::class.java.name
        private const val PACKET_SIZE = 188
        private const val SYNC_BYTE = 0x47
        /**
         * Ticks of the PTS clock per second, so a PTS span of 90000 is one second.
         */
        private const val PTS_CLOCK = 90000.0
        // 映像の stream_type (MPEG-1, MPEG-2, MPEG-4 Part2, H.264, HEVC)
        private val VIDEO_STREAM_TYPES = setOf(0x01, 0x02, 0x10, 0x1B, 0x24)
    }

    private val m_buffer = _buffer
    private var m_pmtPid: Int? = null
    private var m_videoPid: Int? = _videoPid
    /**
     * A set, so a PTS that appears more than once in the segment is counted once.
     */
    private val m_ptsList = mutableSetOf<Long>()

    /**
     * フレームレート (求まらない場合は null)
     */
    var mFrameRate: Float? = null

    /**
     * 解析の実行
     * @return フレームレートが求まった場合 true
     */
    fun analysis(): Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "analysis")
        try {
            var pos = 0
            // The loop stops when less than one full packet remains, so trailing partial data is
            // never parsed.
            while (pos + PACKET_SIZE <= m_buffer.size) {
                if (byte(pos) != SYNC_BYTE) {
                    // 同期バイトを探す
                    pos++
                    continue
                }
                readPacket(pos)
                pos += PACKET_SIZE
            }
            // Example: 31 distinct PTS values spanning 90000 ticks give (31 - 1) * 90000 / 90000 =
            // 30 fps. One PTS, or a zero span, leaves mFrameRate null.
            if (m_ptsList.size >= 2) {
                val span = m_ptsList.max() - m_ptsList.min()
                if (span > 0) {
                    mFrameRate = ((m_ptsList.size - 1) * PTS_CLOCK / span).toFloat()
                }
            }
        }
        catch (e: Exception) {
            // An exception inside the packet loop skips the frame-rate step, so mFrameRate stays
            // null and analysis returns false.
            Log.e(logHeader, "Exception : $e")
        }
        Log.d(logHeader, "end pid[$m_videoPid] pts[${m_ptsList.size}] frameRate[$mFrameRate]")
        return mFrameRate != null
    }

    /**
     * UByte to Int yields 0..255, so the masks and shifts below work on unsigned byte values.
     */
    private fun byte(index: Int): Int = m_buffer[index].toInt()

    // TSパケット1つ分 : PAT / PMT / PES は先頭パケット(payload_unit_start_indicator)のみ読む
    private fun readPacket(pos: Int)
    {
        val end = pos + PACKET_SIZE
        val isStart = (byte(pos + 1) and 0x40) != 0
        // The 13-bit PID is the low 5 bits of header byte 1 followed by all 8 bits of byte 2.
        val pid = ((byte(pos + 1) and 0x1F) shl 8) or byte(pos + 2)
        val adaptationFieldControl = (byte(pos + 3) shr 4) and 0x03
        // Continuation packets are skipped, as are packets whose adaptation_field_control has no
        // payload bit (binary 00 or 10).
        if (!isStart || (adaptationFieldControl and 0x01) == 0) {
            return
        }
        var payload = pos + 4
        if ((adaptationFieldControl and 0x02) != 0) {
            // The adaptation field's length byte plus that many bytes come before the payload.
            payload += 1 + byte(payload)
        }
        if (payload >= end) {
            return
        }
        val videoPid = m_videoPid
        if (videoPid != null) {
            if (pid == videoPid) {
                readPes(payload, end)
            }
        }
        else if (pid == 0) {
            // PAT and PMT are read only while the video PID is unknown. After readPmt sets it,
            // later packets reach only readPes.
            readPat(payload, end)
        }
        else if (pid == m_pmtPid) {
            readPmt(payload, end)
        }
    }

    // PAT : 最初の番組の PMT の PID
    private fun readPat(payload: Int, end: Int)
    {
        // The first payload byte is pointer_field, and the section starts that many bytes after
        // it. table_id 0 marks a PAT.
        val section = payload + 1 + byte(payload)
        if (section + 8 > end || byte(section) != 0x00) {
            return
        }
        val sectionLength = ((byte(section + 1) and 0x0F) shl 8) or byte(section + 2)
        // section_length counts bytes after the length field, including the 4-byte CRC, which is
        // excluded here. The end is clamped to the packet, so a section that continues into the
        // next packet is read only partly.
        val loopEnd = minOf(section + 3 + sectionLength - 4, end)
        var i = section + 8
        while (i + 4 <= loopEnd) {
            val programNumber = (byte(i) shl 8) or byte(i + 1)
            // program_number 0 はネットワークPID
            if (programNumber != 0) {
                m_pmtPid = ((byte(i + 2) and 0x1F) shl 8) or byte(i + 3)
                return
            }
            i += 4
        }
    }

    // PMT : 最初の映像ストリームの PID
    private fun readPmt(payload: Int, end: Int)
    {
        val section = payload + 1 + byte(payload)
        if (section + 12 > end || byte(section) != 0x02) {
            return
        }
        val sectionLength = ((byte(section + 1) and 0x0F) shl 8) or byte(section + 2)
        val loopEnd = minOf(section + 3 + sectionLength - 4, end)
        // program_info_length bytes of program descriptors are skipped before the stream loop.
        val programInfoLength = ((byte(section + 10) and 0x0F) shl 8) or byte(section + 11)
        var i = section + 12 + programInfoLength
        while (i + 5 <= loopEnd) {
            val streamType = byte(i)
            val esInfoLength = ((byte(i + 3) and 0x0F) shl 8) or byte(i + 4)
            if (streamType in VIDEO_STREAM_TYPES) {
                m_videoPid = ((byte(i + 1) and 0x1F) shl 8) or byte(i + 2)
                return
            }
            // Each stream entry is 5 bytes plus its ES descriptors.
            i += 5 + esInfoLength
        }
    }

    // PES ヘッダ : PTS を集める
    private fun readPes(payload: Int, end: Int)
    {
        // packet_start_code_prefix 0x000001
        if (payload + 14 > end || byte(payload) != 0x00 || byte(payload + 1) != 0x00 || byte(payload + 2) != 0x01) {
            return
        }
        // PTS_DTS_flags of binary 10 or 11 mean a PTS is present; 00 returns without adding
        // anything.
        val ptsDtsFlags = (byte(payload + 7) shr 6) and 0x03
        if ((ptsDtsFlags and 0x02) == 0) {
            return
        }
        val t = payload + 9
        // The 33-bit PTS is split 3 + 15 + 15 bits across five bytes. Shifting right by one drops
        // each marker bit.
        val pts = (((byte(t) shr 1) and 0x07).toLong() shl 30) or
                (byte(t + 1).toLong() shl 22) or
                (((byte(t + 2) shr 1) and 0x7F).toLong() shl 15) or
                (byte(t + 3).toLong() shl 7) or
                ((byte(t + 4) shr 1) and 0x7F).toLong()
        m_ptsList.add(pts)
    }
}
