/*
 * STAND-IN for the device's VPN tunnel, which Robolectric can't make (VpnService.Builder.addAddress
 * and VpnService.protect(DatagramSocket) reach for Android-only internals there). Registered as
 * shadows in src/test/resources/robolectric.properties, so the app's own DnsFilterVpnService runs
 * through it in the tests and the start: the Builder takes the service's calls, establish() hands
 * back one end of a connected pair of loopback UDP sockets as the tun descriptor (one datagram, one
 * IPv4 packet), and VpnTunnel.peer is the other end, where a run writes packets and reads replies.
 * protect() answers true: the service's upstream socket needs no routing around a tunnel here.
 */
package com.beldeza.lab.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

object VpnTunnel {
    /** The run's end of the last tunnel established. */
    @Volatile lateinit var peer: DatagramChannel

    /** Whether the service has closed the last tunnel. */
    @Volatile var closed = false

    fun establish(): ParcelFileDescriptor {
        val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val tun = DatagramChannel.open().bind(loopback)
        val other = DatagramChannel.open().bind(loopback)
        tun.connect(other.localAddress)
        other.connect(tun.localAddress)
        peer = other
        closed = false
        val fd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(tun) as FileDescriptor
        return object : ParcelFileDescriptor(fd) {
            override fun close() {
                // An empty datagram wakes the service's blocked read, so its loop sees it is stopped.
                other.write(ByteBuffer.allocate(0))
                closed = true
                tun.close()
            }
        }
    }
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = VpnTunnel.establish()
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}
