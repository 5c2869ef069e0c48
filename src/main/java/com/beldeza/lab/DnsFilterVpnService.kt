/*
 * Runs a VPN whose only route is the upstream DNS address, so only traffic to that IP enters the
 * tunnel. Any start command other than ACTION_STOP calls startFilter. That records the enabled
 * flag in PolicyStore, goes foreground, establishes the interface and starts one daemon thread
 * that reads packets. handleIpPacket keeps IPv4 UDP to port 53 and reads the first query name.
 * Blocked names get a locally built NXDOMAIN; other queries are forwarded over a protected socket.
 * Either reply is wrapped in a new IPv4/UDP packet and written back. stopFilter clears both flags,
 * closes the tunnel and waits briefly for the thread.
 */
package com.beldeza.lab

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Lab DNS filter: routes only the DNS server IP through the tunnel, intercepts UDP/53,
 * returns NXDOMAIN for blocked domains, forwards everything else.
 */
class DnsFilterVpnService : VpnService() {
    /**
     * Null whenever no tunnel is up; closing it ends the worker's pending read.
     */
    private var tun: ParcelFileDescriptor? = null
    private var worker: Thread? = null
    /**
     * Set only after the tunnel is established and cleared by stopFilter; it is read on the worker
     * thread, hence atomic.
     */
    private val running = AtomicBoolean(false)

    /**
     * A sticky restart delivers a null intent, which falls through to startFilter.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopFilter()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        startFilter()
        return START_STICKY
    }

    override fun onDestroy() {
        stopFilter()
        super.onDestroy()
    }

    private fun startFilter() {
        // Repeated start commands return here, so only one tunnel and one worker exist.
        if (running.get()) return
        PolicyStore.setDnsFilterEnabled(this, true)
        // ensureRunning uses startForegroundService, which requires the service to call
        // startForeground promptly.
        startForeground(NOTIF_ID, buildNotification(active = true))

        // The /32 route sends only the upstream address into the tunnel, and addDnsServer points
        // the system resolver at that same address, so its queries enter the tunnel. Blocking mode
        // makes each read wait for a packet.
        val builder = Builder()
            .setSession("BeldeZa DNS Lab")
            .setMtu(1500)
            .addAddress("10.111.1.2", 32)
            // Route only the DNS server address.
            .addRoute(upstreamDns(), 32)
            .addDnsServer(upstreamDns())
            .setBlocking(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // establish() returns null when the app lacks VPN consent or has had it revoked.
        tun = builder.establish()
        if (tun == null) {
            Log.e(TAG, "VPN establish failed")
            // Undoes the PolicyStore flag and the foreground notification set above.
            stopFilter()
            stopSelf()
            return
        }

        running.set(true)
        // The local copy keeps the worker on this descriptor after stopFilter nulls the field.
        val fd = tun!!
        worker = thread(name = "cg-dns-vpn", isDaemon = true) {
            val input = FileInputStream(fd.fileDescriptor)
            val output = FileOutputStream(fd.fileDescriptor)
            val packet = ByteArray(32767)
            val upstream = DatagramSocket()
            // Without protect(), queries forwarded to the upstream address would be routed back
            // into this same tunnel.
            protect(upstream)
            try {
                // The flag is checked only between reads; stopFilter() first closes the tunnel,
                // which ends a blocked read, then waits at most 500 ms.
                while (running.get()) {
                    val n = input.read(packet)
                    if (n <= 0) continue
                    handleIpPacket(packet, n, output, upstream)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "VPN loop ended: ${e.message}")
            } finally {
                try {
                    upstream.close()
                } catch (_: Exception) {
                }
            }
        }
        Log.i(TAG, "DNS filter started")
    }

    private fun stopFilter() {
        // Clearing the flag first makes the loop exit at its next check.
        running.set(false)
        PolicyStore.setDnsFilterEnabled(this, false)
        try {
            tun?.close()
        } catch (_: Exception) {
        }
        tun = null
        try {
            // The wait is capped at 500 ms because this runs on the service's main thread.
            worker?.join(500)
        } catch (_: Exception) {
        }
        worker = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        Log.i(TAG, "DNS filter stopped")
    }

    private fun buildNotification(active: Boolean): Notification {
        val channelId = "cg_dns"
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(channelId, "BeldeZa DNS", NotificationManager.IMPORTANCE_LOW)
        )
        // Android 12 and later require a mutability flag on PendingIntents.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, ProtectionActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val text = if (active) getString(R.string.dns_notif_on) else getString(R.string.dns_notif_off)
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(open)
            .setOngoing(active)
            .build()
    }

    private fun handleIpPacket(
        packet: ByteArray,
        length: Int,
        output: FileOutputStream,
        upstream: DatagramSocket,
    ) {
        // 28 bytes is the smallest IPv4 header (20) plus the UDP header (8).
        if (length < 28) return
        val version = (packet[0].toInt() ushr 4) and 0x0f
        if (version != 4) return
        // IHL counts 32-bit words: a first byte of 0x45 gives version 4 and ihl = 5 × 4 = 20.
        val ihl = (packet[0].toInt() and 0x0f) * 4
        if (length < ihl + 8) return
        val proto = packet[9].toInt() and 0xff
        if (proto != 17) return // UDP only for lab

        val srcPort = ((packet[ihl].toInt() and 0xff) shl 8) or (packet[ihl + 1].toInt() and 0xff)
        val dstPort = ((packet[ihl + 2].toInt() and 0xff) shl 8) or (packet[ihl + 3].toInt() and 0xff)
        if (dstPort != 53) return

        // The UDP length includes its 8-byte header, so udpLen 41 leaves 33 bytes of DNS.
        val udpLen = ((packet[ihl + 4].toInt() and 0xff) shl 8) or (packet[ihl + 5].toInt() and 0xff)
        val dnsOffset = ihl + 8
        val dnsLen = udpLen - 8
        if (dnsLen <= 0 || dnsOffset + dnsLen > length) return

        val query = packet.copyOfRange(dnsOffset, dnsOffset + dnsLen)
        // Names that cannot be parsed are dropped without any reply.
        val domain = readDnsQName(query) ?: return

        val response = if (PolicyStore.isDomainBlocked(this, domain)) {
            Log.i(TAG, "BLOCK DNS $domain")
            buildNxDomain(query)
        } else {
            // If forwarding fails, nothing is written back for this query.
            forwardDns(query, upstream) ?: return
        }

        val outPacket = buildUdpIpv4Response(packet, ihl, srcPort, response)
        output.write(outPacket)
    }

    private fun forwardDns(query: ByteArray, upstream: DatagramSocket): ByteArray? {
        return try {
            // A literal address such as the default needs no lookup here.
            val server = InetAddress.getByName(upstreamDns())
            // This call blocks the packet loop; when the 2 s timeout expires, receive throws and
            // the catch returns null.
            upstream.soTimeout = 2000
            upstream.send(DatagramPacket(query, query.size, server, 53))
            val buf = ByteArray(4096)
            val resp = DatagramPacket(buf, buf.size)
            // A reply that came after an earlier query's 2 s ran out is skipped by its ID.
            do upstream.receive(resp) while (buf[0] != query[0] || buf[1] != query[1])
            buf.copyOf(resp.length)
        } catch (e: Throwable) {
            Log.w(TAG, "upstream DNS fail: ${e.message}")
            null
        }
    }

    private fun readDnsQName(dns: ByteArray): String? {
        if (dns.size < 13) return null
        var i = 12
        val labels = mutableListOf<String>()
        while (i < dns.size) {
            val len = dns[i].toInt() and 0xff
            if (len == 0) break
            // Either of the top two bits set marks a compression pointer or reserved form, which
            // is rejected.
            if (len and 0xc0 != 0) return null
            // Rejects any label that would run past the end of the buffer.
            if (i + 1 + len > dns.size) return null
            labels.add(String(dns, i + 1, len, Charsets.US_ASCII))
            i += 1 + len
        }
        return labels.joinToString(".").lowercase()
    }

    private fun buildNxDomain(query: ByteArray): ByteArray {
        // Padding to 12 bytes guarantees every header index exists. The transaction ID in bytes
        // 0–1 is kept so the client can match the reply.
        val r = query.copyOf(maxOf(query.size, 12))
        // Flags: QR=1, RCODE=3 (NXDOMAIN)
        r[2] = (0x80 or (r[2].toInt() and 0x01)).toByte()
        // 0x83 sets RA with RCODE 3.
        r[3] = 0x83.toByte()
        // Zeroes all four section counts; any question bytes after the header are still returned.
        r[6] = 0
        r[7] = 0
        r[8] = 0
        r[9] = 0
        r[10] = 0
        r[11] = 0
        return r
    }

    private fun buildUdpIpv4Response(
        original: ByteArray,
        ihl: Int,
        clientPort: Int,
        dnsPayload: ByteArray,
    ): ByteArray {
        // For example, ihl 20 with a 45-byte payload gives 73 bytes.
        val totalLen = ihl + 8 + dnsPayload.size
        val out = ByteArray(totalLen)
        // Copies the whole original IP header, options included, before patching fields.
        System.arraycopy(original, 0, out, 0, ihl)
        // IP header: new total length, TTL, swapped src/dst addresses
        out[2] = ((totalLen ushr 8) and 0xff).toByte()
        out[3] = (totalLen and 0xff).toByte()
        out[8] = 64 // TTL
        for (i in 0 until 4) {
            val a = out[12 + i]
            out[12 + i] = out[16 + i]
            out[16 + i] = a
        }
        // The checksum field must be zero while the header is summed.
        out[10] = 0
        out[11] = 0
        val ck = ipChecksum(out, ihl)
        out[10] = ((ck ushr 8) and 0xff).toByte()
        out[11] = (ck and 0xff).toByte()

        // UDP header (copy ports swapped)
        out[ihl] = 0
        out[ihl + 1] = 53
        out[ihl + 2] = ((clientPort ushr 8) and 0xff).toByte()
        out[ihl + 3] = (clientPort and 0xff).toByte()
        val udpLen = 8 + dnsPayload.size
        out[ihl + 4] = ((udpLen ushr 8) and 0xff).toByte()
        out[ihl + 5] = (udpLen and 0xff).toByte()
        // A UDP checksum of zero means "no checksum" over IPv4.
        out[ihl + 6] = 0
        out[ihl + 7] = 0

        System.arraycopy(dnsPayload, 0, out, ihl + 8, dnsPayload.size)
        return out
    }

    /**
     * Computes the ones'-complement sum of 16-bit words; ihl is always a multiple of 4, so word
     * pairs never overrun.
     */
    private fun ipChecksum(buf: ByteArray, headerLen: Int): Int {
        var sum = 0
        var i = 0
        while (i < headerLen) {
            val w = ((buf[i].toInt() and 0xff) shl 8) or (buf[i + 1].toInt() and 0xff)
            sum += w
            i += 2
        }
        // Folds carries back in, e.g. 0x12345 becomes 0x2346.
        while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
        return (sum.inv()) and 0xffff
    }

    companion object {
        private const val TAG = "CgDnsVpn"
        const val ACTION_STOP = "com.beldeza.lab.STOP_DNS"
        /**
         * onStartCommand does not test for this value; any action other than ACTION_STOP starts
         * the filter.
         */
        const val ACTION_START = "com.beldeza.lab.START_DNS"
        private const val NOTIF_ID = 42
        private const val UPSTREAM_DNS = "1.1.1.1"

        /** The upstream DNS server: the system property beldeza.upstreamDns where set, else 1.1.1.1. */
        private fun upstreamDns(): String = System.getProperty("beldeza.upstreamDns") ?: UPSTREAM_DNS

        fun ensureRunning(ctx: Context) {
            val i = Intent(ctx, DnsFilterVpnService::class.java).setAction(ACTION_START)
            ctx.startForegroundService(i)
        }
    }
}
