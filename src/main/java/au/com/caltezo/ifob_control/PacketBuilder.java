/*
 * Builds the byte packets sent to the panel in two layers. Each builder fills a short inner frame
 * of the sequence, a count byte, two bytes fixed per builder and its arguments, and appendChecksum
 * adds a one-byte sum. buildPacket then wraps that frame in an outer header of the same sequence,
 * an outer length, the bytes 1 and 29 and the site PIN packed as digits, checksums the whole again
 * and prefixes the message type byte. No state is kept between calls, so the caller supplies the
 * sequence for each packet, and every builder returns null for a null site.
 */
package au.com.caltezo.ifob_control;

import java.nio.ByteBuffer;

import app.sitedata.SyncEntry;

/**
 * A class for creating message structured bytes sent to the panel.
 * Only the non-private methods should be used.
 */
class PacketBuilder {

    /**
     * Wraps an already checksummed inner frame in an outer frame: eight header bytes, the inner
     * frame, a zero byte and a checksum, all after the message type byte. Returns null when
     * site is null. The returned buffer is not flipped, so its position is left at its end.
     */
    private ByteBuffer buildPacket(byte sequence, SyncEntry site, ByteBuffer data) {
      // None of the builders read site themselves, so this check is what makes each of them return
      // null for a null site.
      if(site == null) return null;
      // An empty PIN skips the packing block and leaves all four PIN bytes at 0xAA.
      byte pin4 = (byte)0xAA;
      byte pin3 = (byte)0xAA;
      byte pin2 = (byte)0xAA;
      byte pin1 = (byte)0xAA;
      // The length byte counts the eight header bytes plus the inner frame. For buildVersionQuery the
      // inner frame is 5 + 1 = 6 bytes, so this is 14. Values above 255 wrap when cast to byte.
      byte length = (byte)(8 + data.limit());
      // the digits are packed two per byte, the first digit in the low nibble;
      // a missing second digit leaves 0xA in the high nibble, a missing pair leaves 0xAA
      if(site.getPin().length() > 0) {
        // Only the first eight characters are used. For example, "12345" gives pin1 = 0x21, pin2 =
        // 0x43, pin3 = 0xA5, and pin4 stays 0xAA.
        byte low = (byte)(site.getPin().charAt(0) - '0');
        // The cast keeps only the low eight bits of 0xAA0 + low, so a lone digit 5 gives 0xAA5 and
        // then 0xA5.
        pin1 = (byte)(0xAA0 + low);
        if(site.getPin().length() > 1) {
          // The next digit is shifted into the high nibble and added to the one before, replacing
          // the 0xA filler; digits 1 then 2 give 0x21.
          pin1 = (byte)(((byte)(site.getPin().charAt(1) - '0') << 4) + low);
          if(site.getPin().length() > 2) {
            low = (byte)(site.getPin().charAt(2) - '0');
            pin2 = (byte)(0xAA0 + low);
            if(site.getPin().length() > 3) {
              pin2 = (byte)(((byte)(site.getPin().charAt(3) - '0') << 4) + low);
              if(site.getPin().length() > 4) {
                low = (byte)(site.getPin().charAt(4) - '0');
                pin3 = (byte)(0xAA0 + low);
                if(site.getPin().length() > 5) {
                  pin3 = (byte)(((byte)(site.getPin().charAt(5) - '0') << 4) + low);
                  if(site.getPin().length() > 6) {
                    low = (byte)(site.getPin().charAt(6) - '0');
                    pin4 = (byte)(0xAA0 + low);
                    if(site.getPin().length() > 7) {
                      pin4 = (byte)(((byte)(site.getPin().charAt(7) - '0') << 4) + low);
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Header order is sequence, length, the fixed bytes 1 and 29, then pin1 to pin4, so the
      // first two PIN digits follow the fixed bytes directly.
      byte[] headerFrame = new byte[]{sequence, length, (byte) 1, (byte) 29, pin1, pin2, pin3, pin4};
      // One byte more than header plus inner frame, so the last byte stays zero and falls under
      // the outer checksum; for the version query this is 8 + 6 + 1 = 15 bytes, 16 once
      // checksummed.
      final ByteBuffer payload = ByteBuffer.allocate(9 + data.limit());
      payload.put(headerFrame);
      // put(data.array()) writes the whole backing array whatever the position is; appendChecksum
      // fills its array exactly, so this is just the inner frame and its checksum.
      payload.put(data.array());
      // the packet starts with the message type
      final ByteBuffer framedPayload = ByteBuffer.wrap(appendChecksum(payload).array());
      // One leading byte for the message type, so a version query packet is 1 + 16 = 17 bytes.
      final ByteBuffer packet = ByteBuffer.allocate(framedPayload.limit()+1);
      packet.put((byte)MessageType.COMMAND.getCode());
      packet.put(framedPayload.array());
      return packet;
    }

    /**
     * Copies every byte up to the limit into a buffer one byte longer and writes their sum last.
     * Reads use absolute indexes, so the input's position is ignored and it need not be flipped.
     * The sum adds signed bytes and may go negative, but % 256 keeps it congruent to the unsigned
     * total, so the cast writes that total's low eight bits; bytes 0x01 and 0xFF give 0x00.
     */
    private ByteBuffer appendChecksum(ByteBuffer bytes) {
        final ByteBuffer newByte = ByteBuffer.allocate(bytes.limit()+1);
        int checkSum = 0;
        for (int i = 0; i < bytes.limit(); i++) {
            final int index = 0xff & i;
            checkSum = (checkSum + bytes.get(index)) % 256;
            newByte.put(bytes.get(index));
        }
        newByte.put((byte)checkSum);
        return newByte;
    }

    /**
     * Nine-byte inner frame plus checksum. index is written high byte first; group and attribute
     * keep only their low eight bits.
     */
    ByteBuffer buildTextQuery(byte sequence, SyncEntry site, int group, int index, int attribute) {
      // The second byte, 8, equals the number of frame bytes after the sequence byte; every
      // builder here keeps that count, such as 0xC for the thirteen-byte info frames.
      byte[] textQueryFrame = new byte[]{sequence, (byte) 8, (byte) 1, (byte) 5, (byte)(group&0xFF), (byte)((index >> 8)&255), (byte)(index&255), (byte)(attribute&255), (byte)1};
      // Allocated at exactly the frame length, so appendChecksum sums no spare zero bytes.
      ByteBuffer outdata = ByteBuffer.allocate(9);
      outdata.put(textQueryFrame);
	    return buildPacket(sequence, site, appendChecksum(outdata));
	}

    ByteBuffer buildVersionQuery(byte sequence, SyncEntry site) {
      // Besides the sequence, no caller value enters this frame; it ends in a fixed zero.
      byte[] versionFrame = new byte[]{sequence, (byte) 0x4, (byte) 1, (byte) 8, (byte) 0};
      final ByteBuffer payload = ByteBuffer.allocate(versionFrame.length);
      payload.put(versionFrame);
      return buildPacket(sequence, site, appendChecksum(payload));
    }

    /**
     * count is written high byte first, and each cast keeps only its low eight bits. For example,
     * 0x0102 gives 0x01, 0x02. newValue becomes a trailing 1 or 0.
     */
    ByteBuffer buildGroupChecksumQuery(byte sequence, SyncEntry site, int group, int count, boolean newValue) {
      // Unlike the other builders the third byte is 0 rather than 1, and two fixed zero bytes sit
      // between group and the count bytes.
      byte[] groupChecksumFrame = new byte[]{sequence, (byte) 0x9, (byte) 0, (byte) 9, (byte) group, (byte) 0, (byte) 0, (byte) ((count >>> 8) & 65535), (byte) (count & 65535)};
      // Room for the newValue flag, which makes a ten-byte frame matching the count byte 9.
      final ByteBuffer payload = ByteBuffer.allocate(groupChecksumFrame.length + 1);
      payload.put(groupChecksumFrame);
      if (newValue) {
        payload.put((byte) 1);
      } else {
        payload.put((byte) 0);
      }
      return buildPacket(sequence, site, appendChecksum(payload));
	}

    /**
     * target is written before argument, the reverse of the parameter order.
     */
    ByteBuffer buildControlCommand(byte sequence, SyncEntry site, int command, int argument, int target) {
      // command, target and argument each keep only their low byte, so 256 is sent as 0.
      byte[] controlFrame = new byte[]{sequence, (byte) 0x6, (byte) 1, (byte) 14, (byte)command, (byte)target, (byte)argument};
      final ByteBuffer payload = ByteBuffer.allocate(controlFrame.length);
      payload.put(controlFrame);
      return buildPacket(sequence, site, appendChecksum(payload));
    }

    ByteBuffer buildStatusQuery(byte sequence, SyncEntry site, int query, int index) {
      // query and index keep only their low byte, so an index of 300 is sent as 44, followed by a
      // fixed zero.
      byte[] statusQueryFrame = new byte[]{sequence, (byte) 0x6, (byte) 1, (byte) 15, (byte)query, (byte)index, (byte)0};
      final ByteBuffer payload = ByteBuffer.allocate(statusQueryFrame.length);
      payload.put(statusQueryFrame);
      return buildPacket(sequence, site, appendChecksum(payload));
    }

    /**
     * All request*Info builders share this thirteen-byte layout of sequence, 0xC, 1, 17, device
     * type id, two index bytes, four filter bytes, a zero byte and mode; only the device type byte
     * differs between them.
     */
    ByteBuffer requestAreaInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
      // index is written as two bytes and filter as four, both high byte first. For example,
      // 0x00010203 gives 00 01 02 03. mode keeps its low byte.
      byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_AREA.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
      // Each index byte comes from a byte cast, so an index above 0xFFFF loses its upper bits:
      // 0x10005 is sent as 00 05.
      final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
      payload.put(infoFrame);
      return buildPacket(sequence, site, appendChecksum(payload));
    }

  /**
   * Same layout with DETY_DOOR; mode keeps its low byte, so 258 is sent as 2.
   */
  ByteBuffer requestDoorInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_DOOR.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

  /**
   * Same layout with DETY_FAULT; a filter of -1 is sent as FF FF FF FF, since each shifted copy is
   * cast to its low byte.
   */
  ByteBuffer requestFaultInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_FAULT.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

  /**
   * Same layout with DETY_GSM in the fifth byte.
   */
  ByteBuffer requestGsmInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_GSM.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

  /**
   * Same layout with DETY_CODEPAD.
   */
  ByteBuffer requestCodepadInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_CODEPAD.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

  /**
   * Same layout with DETY_OUTPUT.
   */
  ByteBuffer requestOutputInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_OUTPUT.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

  /**
   * Same layout with DETY_OUTPUTX.
   */
  ByteBuffer requestOutputExpanderInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_OUTPUTX.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

  /**
   * Same layout with DETY_PSUPPLY.
   */
  ByteBuffer requestPowerSupplyInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_PSUPPLY.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

  /**
   * Same layout with DETY_RF_BUS_RECEIVER.
   */
  ByteBuffer requestRfBusReceiverInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_RF_BUS_RECEIVER.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

  /**
   * Same layout with DETY_RTC.
   */
  ByteBuffer requestRtcInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_RTC.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

  /**
   * Same layout with DETY_ZONE.
   */
  ByteBuffer requestZoneInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_ZONE.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

  /**
   * Same layout with DETY_ZONEX; as in every builder, the sequence byte appears both in this frame
   * and in the outer header buildPacket adds.
   */
  ByteBuffer requestZoneXInfo(byte sequence, SyncEntry site, int filter, int index, int mode) {
    byte[] infoFrame = new byte[]{sequence, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_ZONEX.getTypeId(), (byte)((0xFFFF & (index >>> 8))), (byte)(index & 0xFFFF), (byte)(filter >>> 24), (byte)(filter >>> 16), (byte)(filter >>> 8), (byte)filter, (byte)0, (byte)mode};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(sequence, site, appendChecksum(payload));
  }

}
