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
     * profile is null. The returned buffer is not flipped, so its position is left at its end.
     */
    private ByteBuffer buildPacket(byte isIntra, SyncEntry profile, ByteBuffer data) {
      if(profile == null) return null;
      byte four = (byte)0xAA;
      byte three = (byte)0xAA;
      byte two = (byte)0xAA;
      byte one = (byte)0xAA;
      // The length byte counts the eight header bytes plus the inner frame. For buildVersionQuery the
      // inner frame is 5 + 1 = 6 bytes, so this is 14. Values above 255 wrap when cast to byte.
      byte zero = (byte)(8 + data.limit());
      // the digits are packed two per byte, the first digit in the low nibble;
      // a missing second digit leaves 0xA in the high nibble, a missing pair leaves 0xAA
      if(profile.getPin().length() > 0) {
        // Only the first eight characters are used. For example, "12345" gives one = 0x21, two =
        // 0x43, three = 0xA5, and four stays 0xAA.
        byte low = (byte)(profile.getPin().charAt(0) - '0');
        // Truncating to a byte keeps 0xA in the high nibble. For example, 0xAA0 + 7 = 0xAA7
        // becomes 0xA7.
        one = (byte)(0xAA0 + low);
        if(profile.getPin().length() > 1) {
          one = (byte)(((byte)(profile.getPin().charAt(1) - '0') << 4) + low);
          if(profile.getPin().length() > 2) {
            low = (byte)(profile.getPin().charAt(2) - '0');
            two = (byte)(0xAA0 + low);
            if(profile.getPin().length() > 3) {
              two = (byte)(((byte)(profile.getPin().charAt(3) - '0') << 4) + low);
              if(profile.getPin().length() > 4) {
                low = (byte)(profile.getPin().charAt(4) - '0');
                three = (byte)(0xAA0 + low);
                if(profile.getPin().length() > 5) {
                  three = (byte)(((byte)(profile.getPin().charAt(5) - '0') << 4) + low);
                  if(profile.getPin().length() > 6) {
                    low = (byte)(profile.getPin().charAt(6) - '0');
                    four = (byte)(0xAA0 + low);
                    if(profile.getPin().length() > 7) {
                      four = (byte)(((byte)(profile.getPin().charAt(7) - '0') << 4) + low);
                    }
                  }
                }
              }
            }
          }
        }
      }
      byte[] provisioningFrame = new byte[]{isIntra, zero, (byte) 1, (byte) 29, one, two, three, four};
      // Nine extra bytes, but only the eight header bytes are written before the data. The last
      // byte stays zero and is still covered by the checksum, because this unflipped buffer's
      // limit is its capacity.
      final ByteBuffer payload = ByteBuffer.allocate(9 + data.limit());
      payload.put(provisioningFrame);
      // array() copies the whole backing array whatever the position, so the inner checksum byte
      // is included.
      payload.put(data.array());
      // the packet starts with the message type
      final ByteBuffer framedPayload = ByteBuffer.wrap(appendChecksum(payload).array());
      // One extra byte for the message type code in front.
      final ByteBuffer packet = ByteBuffer.allocate(framedPayload.limit()+1);
      packet.put((byte)MessageType.COMMAND.getCode());
      packet.put(framedPayload.array());
      return packet;
    }

    /**
     * Copies bytes 0 to limit-1 and appends their sum modulo 256. Absolute get is used, so the
     * source position is ignored and left unchanged.
     */
    private ByteBuffer appendChecksum(ByteBuffer bytes) {
        final ByteBuffer newByte = ByteBuffer.allocate(bytes.limit()+1);
        int checkSum = 0;
        for (int i = 0; i < bytes.limit(); i++) {
            // The index wraps after 255, so only the first 256 bytes map one-to-one.
            final int index = 0xff & i;
            // Signed bytes can make checkSum negative, but the byte cast still gives the low eight
            // bits of the unsigned sum. For example, 0x01 + 0xFF gives 0.
            checkSum = (checkSum + bytes.get(index)) % 256;
            newByte.put(bytes.get(index));
        }
        newByte.put((byte)checkSum);
        return newByte;
    }

    /**
     * Nine-byte inner frame plus checksum. op is written high byte first; slotid and tmrTime keep
     * only their low eight bits.
     */
    ByteBuffer setTimers(byte isIntra, SyncEntry profile, int slotid, int op, int tmrTime) {
      byte[] timerOpFrame = new byte[]{isIntra, (byte) 8, (byte) 1, (byte) 5, (byte)(slotid&0xFF), (byte)((op >> 8)&255), (byte)(op&255), (byte)(tmrTime&255), (byte)1};
      ByteBuffer outdata = ByteBuffer.allocate(9);
      outdata.put(timerOpFrame);
	    return buildPacket(isIntra, profile, appendChecksum(outdata));
	}

    ByteBuffer buildVersionQuery(byte isIntra, SyncEntry profile) {
      byte[] statusFrame = new byte[]{isIntra, (byte) 0x4, (byte) 1, (byte) 8, (byte) 0};
      final ByteBuffer payload = ByteBuffer.allocate(statusFrame.length);
      payload.put(statusFrame);
      return buildPacket(isIntra, profile, appendChecksum(payload));
    }

    /**
     * state is written high byte first, and each cast keeps only its low eight bits. For example,
     * 0x0102 gives 0x01, 0x02. newValue becomes a trailing 1 or 0.
     */
    ByteBuffer setOutputState(byte isIntra, SyncEntry profile, int outputNumber, int state, boolean newValue) {
      byte[] outputFrame = new byte[]{isIntra, (byte) 0x9, (byte) 0, (byte) 9, (byte) outputNumber, (byte) 0, (byte) 0, (byte) ((state >>> 8) & 65535), (byte) (state & 65535)};
      final ByteBuffer payload = ByteBuffer.allocate(outputFrame.length + 1);
      payload.put(outputFrame);
      if (newValue) {
        payload.put((byte) 1);
      } else {
        payload.put((byte) 0);
      }
      return buildPacket(isIntra, profile, appendChecksum(payload));
	}

    /**
     * sysf is written before frzns, the reverse of the parameter order.
     */
    ByteBuffer buildControlCommand(byte isIntra, SyncEntry profile, int zonenum, int frzns, int sysf) {
      byte[] systemZoneModFrame = new byte[]{(byte)isIntra, (byte) 0x6, (byte) 1, (byte) 14, (byte)zonenum, (byte)sysf, (byte)frzns};
      final ByteBuffer payload = ByteBuffer.allocate(systemZoneModFrame.length);
      payload.put(systemZoneModFrame);
      return buildPacket(isIntra, profile, appendChecksum(payload));
    }

    ByteBuffer setAreaState(byte isIntra, SyncEntry profile, int areanum, int state) {
      byte[] systemAreaModFrame = new byte[]{isIntra, (byte) 0x6, (byte) 1, (byte) 15, (byte)areanum, (byte)state, (byte)0};
      final ByteBuffer payload = ByteBuffer.allocate(systemAreaModFrame.length);
      payload.put(systemAreaModFrame);
      return buildPacket(isIntra, profile, appendChecksum(payload));
    }

    ByteBuffer requestAreaInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
      // qty is written as two bytes and nSlotsId as four, both high byte first. For example,
      // 0x00010203 gives 00 01 02 03. flags keeps its low byte.
      byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_AREA.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
      final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
      payload.put(infoFrame);
      return buildPacket(isIntra, profile, appendChecksum(payload));
    }

  /**
   * Same layout as requestAreaInfo, with the door device type.
   */
  ByteBuffer requestDoorInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_DOOR.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

  /**
   * Same layout as requestAreaInfo, with the fault device type.
   */
  ByteBuffer requestFaultInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_FAULT.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

  /**
   * Same layout as requestAreaInfo, with the GSM device type.
   */
  ByteBuffer requestGsmInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_GSM.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

  /**
   * Same layout as requestAreaInfo, with the codepad device type.
   */
  ByteBuffer requestCodepadInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_CODEPAD.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

  /**
   * Same layout as requestAreaInfo, with the output device type.
   */
  ByteBuffer requestOutputInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_OUTPUT.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

  /**
   * Same layout as requestAreaInfo, with the DETY_OUTPUTX device type.
   */
  ByteBuffer requestOutputExpanderInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_OUTPUTX.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

  /**
   * Same layout as requestAreaInfo, with the power supply device type.
   */
  ByteBuffer requestPowerSupplyInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_PSUPPLY.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

  /**
   * Same layout as requestAreaInfo, with the RF bus receiver device type.
   */
  ByteBuffer requestRfBusReceiverInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_RF_BUS_RECEIVER.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

  /**
   * Same layout as requestAreaInfo, with the RTC device type.
   */
  ByteBuffer requestRtcInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_RTC.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

  /**
   * Same layout as requestAreaInfo, with the zone device type.
   */
  ByteBuffer requestZoneInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_ZONE.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

  /**
   * Same layout as requestAreaInfo, with the DETY_ZONEX device type.
   */
  ByteBuffer requestZoneXInfo(byte isIntra, SyncEntry profile, int nSlotsId, int qty, int flags) {
    byte[] infoFrame = new byte[]{isIntra, (byte) 0xC, (byte) 1, (byte) 17, (byte) DeviceType.DETY_ZONEX.getTypeId(), (byte)((0xFFFF & (qty >>> 8))), (byte)(qty & 0xFFFF), (byte)(nSlotsId >>> 24), (byte)(nSlotsId >>> 16), (byte)(nSlotsId >>> 8), (byte)nSlotsId, (byte)0, (byte)flags};
    final ByteBuffer payload = ByteBuffer.allocate(infoFrame.length);
    payload.put(infoFrame);
    return buildPacket(isIntra, profile, appendChecksum(payload));
  }

}
