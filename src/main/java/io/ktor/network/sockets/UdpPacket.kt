/*
 * Pairs a packet with an address, rejecting at construction any packet whose qj.a_2.a value
 * exceeds 65535.
 */
package io.ktor.network.sockets

class j_2(packet: mm.a_2, address: o_2) {
    val a: mm.a_2 = packet
    val b: o_2 = address

    init {
        require(qj.a_2.a(packet) <= 65535L) {
            "Datagram size limit exceeded: ${qj.a_2.a(packet)} of possible 65535"
        }
    }
}
