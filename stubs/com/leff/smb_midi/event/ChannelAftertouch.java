// Stand-in for the MIDI library's channel pressure message (Dn, one data byte).
package com.leff.smb_midi.event;

public class ChannelAftertouch extends ChannelEvent {

    ChannelAftertouch(long tick, int channel, int amount) {
        super(tick, 0xD, channel, amount, 0);
    }
}
