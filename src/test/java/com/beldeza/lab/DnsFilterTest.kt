/*
 * Drives DnsFilterVpnService end to end. Consent is granted on ProtectionActivity and the service
 * is started with the intent that screen issued. Raw IPv4/UDP DNS packets are then written to the
 * VpnTunnel stub's peer, and replies are read back from the same channel. The tests cover NXDOMAIN
 * for blocked names and subdomains, forwarding to the upstream named by the beldeza.upstreamDns
 * property, a stale upstream reply, dropped non-DNS packets, stopping, and refused consent. stop
 * destroys the service and clears the property after each test.
 */
package com.beldeza.lab

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.beldeza.lab.stubs.VpnTunnel
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DnsFilterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own freshly set up protection
     * screen.
     */
    private val screen = Robolectric.buildActivity(ProtectionActivity::class.java).setup()
    private var service: ServiceController<DnsFilterVpnService>? = null

    @After
    fun stop() {
        service?.destroy()
        System.clearProperty("beldeza.upstreamDns")
    }

    /** Start on the protection screen, consent given; Android hands the start to the service. */
    private fun startFilter() {
        // The first click asks for VPN consent. Returning RESULT_OK acts as the user accepting,
        // after which the screen starts the service; Robolectric does not run it, so the test
        // builds it from that intent and delivers startCommand.
        screen.get().findViewById<View>(R.id.toggleDns).performClick()
        val consent = shadowOf(screen.get()).nextStartedActivityForResult
        shadowOf(screen.get()).receiveResult(consent.intent, Activity.RESULT_OK, null)
        service = Robolectric.buildService(DnsFilterVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    private fun query(id: Int, name: String, dstPort: Int = 53, proto: Int = 17): ByteArray {
        // Encodes the name as DNS labels: "malware.example" becomes the length 7, then "malware",
        // then 7, then "example", then a 0 terminator, 17 bytes in all.
        val qname = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + 0
        // DNS header of 12 bytes: id, flags 0x0100 (recursion desired), one question, and zero
        // answer, authority and additional counts. The name follows, then type A and class IN.
        val dns = ByteBuffer.allocate(12 + qname.size + 4).putShort(id.toShort()).putShort(0x0100)
            .putShort(1).putShort(0).putInt(0).put(qname.toByteArray()).putShort(1).putShort(1).array()
        // 20-byte IPv4 header (0x45 means version 4 with five 32-bit words) plus 8-byte UDP
        // header, so the DNS id sits at offset 28, its flags at 30 and 31, and the question at 40.
        // Both checksums are left 0. Protocol and destination port can be overridden to build
        // non-DNS packets.
        return ByteBuffer.allocate(28 + dns.size)
            .put(0x45).put(0).putShort((28 + dns.size).toShort()).putInt(0).put(64).put(proto.toByte())
            .putShort(0).put(byteArrayOf(10, 111, 1, 2)).put(byteArrayOf(127, 0, 0, 53))
            .putShort(40000.toShort()).putShort(dstPort.toShort()).putShort((8 + dns.size).toShort()).putShort(0)
            .put(dns).array()
    }

    /**
     * Bytes written to the peer reach the service as packets read from the tunnel.
     */
    private fun send(packet: ByteArray) = VpnTunnel.peer.write(ByteBuffer.wrap(packet))

    private fun reply(): ByteArray {
        val buf = ByteArray(1500)
        val p = DatagramPacket(buf, buf.size)
        // The 3 s timeout makes a missing reply fail with a timeout instead of hanging the test.
        VpnTunnel.peer.socket().apply { soTimeout = 3000 }.receive(p)
        return buf.copyOf(p.length)
    }

    @Test
    fun blockedNameAndSubdomainGetNxdomain() {
        startFilter()
        for ((id, name) in listOf(0x1111 to "malware.example", 0x2222 to "cdn.malware.example")) {
            val q = query(id, name)
            send(q)
            val r = reply()
            // Shorts are signed, so the id is masked to compare it as 0 to 65535.
            assertEquals(id, ByteBuffer.wrap(r, 28, 2).short.toInt() and 0xffff)
            // Byte 31 is the second DNS flags byte; its low four bits are the RCODE, and 3 is
            // NXDOMAIN.
            assertEquals(3, r[31].toInt() and 0x0f) // RCODE NXDOMAIN
            // Equal bytes from offset 40 on also show that the reply appends no answer record
            // after the question.
            assertArrayEquals(q.copyOfRange(40, q.size), r.copyOfRange(40, r.size)) // question kept
            // The addresses are swapped: the reply's source is the query's destination and its
            // destination is the query's source.
            assertArrayEquals(q.copyOfRange(16, 20), r.copyOfRange(12, 16))
            assertArrayEquals(q.copyOfRange(12, 16), r.copyOfRange(16, 20))
            // Ports are swapped as well. 40000 exceeds Short.MAX_VALUE, so it is masked.
            assertEquals(53, ByteBuffer.wrap(r, 20, 2).short.toInt())
            assertEquals(40000, ByteBuffer.wrap(r, 22, 2).short.toInt() and 0xffff)
            // Adds the ten 16-bit header words, checksum included, then folds carries back in. A
            // correct IPv4 header checksum makes this one's-complement sum 0xffff.
            var sum = 0
            for (i in 0 until 20 step 2) sum += ByteBuffer.wrap(r, i, 2).short.toInt() and 0xffff
            while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
            assertEquals(0xffff, sum)
        }
    }

    @Test
    fun otherNamesAreForwardedUpstream() {
        // The property must be set before the service starts, so that it forwards to this loopback
        // address.
        System.setProperty("beldeza.upstreamDns", "127.0.0.153")
        // The stub resolver process answers only the name-to-address mapping given in its
        // arguments.
        StubProcess("stubs/dns_resolver.py", "127.0.0.153", "allowed.test=93.184.216.34").use {
            startFilter()
            send(query(0x3333, "allowed.test"))
            val r = reply()
            assertEquals(0x3333, ByteBuffer.wrap(r, 28, 2).short.toInt() and 0xffff)
            // RCODE 0 means no error. The A record's four address bytes end the packet.
            assertEquals(0, r[31].toInt() and 0x0f)
            assertArrayEquals(byteArrayOf(93, 184.toByte(), 216.toByte(), 34), r.copyOfRange(r.size - 4, r.size))
        }
    }

    @Test
    fun aLateUpstreamReplyIsNotTakenForTheNextAnswer() {
        System.setProperty("beldeza.upstreamDns", "127.0.0.153")
        // The test binds the upstream address itself, so it can delay or replay answers at will.
        DatagramSocket(InetSocketAddress("127.0.0.153", 53)).use { upstream ->
            startFilter()
            fun answer(): DatagramPacket {
                val p = DatagramPacket(ByteArray(1500), 1500).also { upstream.receive(it) }
                // The received query is turned into a response by setting the QR bit in byte 2 of
                // the DNS header. The socket hands over only the DNS payload.
                p.data[2] = (p.data[2].toInt() or 0x80).toByte()
                return p
            }
            send(query(0x5555, "slow.test"))
            val late = answer()
            Thread.sleep(2500) // past the filter's 2 s wait
            // This answer to 0x5555 arrives after the filter has stopped waiting. The next reply
            // from the tunnel must still be the answer to 0x6666.
            upstream.send(late)
            send(query(0x6666, "allowed.test"))
            upstream.send(answer())
            assertEquals(0x6666, ByteBuffer.wrap(reply(), 28, 2).short.toInt() and 0xffff)
        }
    }

    @Test
    fun packetsThatAreNoDnsQueryGetNoReply() {
        startFilter()
        send(query(1, "malware.example", dstPort = 80))
        send(query(2, "malware.example", proto = 6))
        // Offset 40 is the first label length. 0xc0 marks a compression pointer, which a query
        // name here must not hold, so the filter must not answer it.
        send(query(3, "malware.example").also { it[40] = 0xc0.toByte() }) // a pointer, not a name
        // A 4-byte packet that is too short for any header.
        send(byteArrayOf(0x45, 0, 0, 10))
        send(query(4, "malware.example"))
        // Replies come back in order, so if the first one read is for id 4, none of the four
        // packets before it was answered.
        assertEquals(4, ByteBuffer.wrap(reply(), 28, 2).short.toInt())
    }

    @Test
    fun stopClearsTheFlagAndClosesTheTunnel() {
        startFilter()
        assertTrue(PolicyStore.isDnsFilterEnabled(app))
        screen.get().findViewById<View>(R.id.toggleDns).performClick()
        // The second click sends a stop intent, which is delivered to the running service as start
        // id 2.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertFalse(PolicyStore.isDnsFilterEnabled(app))
        assertTrue(VpnTunnel.closed)
        // The button label returns to the start text once the filter is off.
        assertEquals(app.getString(R.string.dns_start), screen.get().findViewById<TextView>(R.id.toggleDns).text)
    }

    @Test
    fun refusedConsentLeavesTheFilterOff() {
        screen.get().findViewById<View>(R.id.toggleDns).performClick()
        val consent = shadowOf(screen.get()).nextStartedActivityForResult
        // A cancelled consent result acts as the user refusing the VPN prompt.
        shadowOf(screen.get()).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertFalse(PolicyStore.isDnsFilterEnabled(app))
        assertEquals(app.getString(R.string.dns_permission_denied), ShadowToast.getTextOfLatestToast())
        // No service start is recorded after the refusal.
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
