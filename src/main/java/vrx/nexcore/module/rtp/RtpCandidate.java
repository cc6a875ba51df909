/*
 * Holds a random-teleport column position as x and z block coordinates, with no height.
 */
package vrx.nexcore.module.rtp;

public record RtpCandidate(int x, int z) {}
