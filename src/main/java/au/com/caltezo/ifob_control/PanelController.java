/*
 * Drives one UDP conversation with an alarm panel through a server host chosen by selectServer,
 * and mirrors what the panel reports into local site, area, zone, door, output, keypad, trouble
 * and history records. Each request takes one path: nextSequence numbers it, sendPacket frames and
 * encrypts it, sendAndCheck sends it, and waitForReply polls, decrypts and leaves the reply in the
 * shared response field for the caller to parse. The fields panel, socket, sequence, sessionId,
 * connectionMode and stopped are shared by all calls, so requests run one at a time after a
 * connect method has prepared the socket. Once stopped is set, most request methods return early
 * until a connect method clears it.
 */
package au.com.caltezo.ifob_control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.caltezo.ifobcontrol.R;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.sitedata.Area;
import app.sitedata.Door;
import app.sitedata.Keypad;
import app.sitedata.LogRecord;
import app.sitedata.Output;
import app.sitedata.SyncEntry;
import app.sitedata.Trouble;
import app.sitedata.UdpClient;
import app.sitedata.Zone;

public class PanelController {

    /**
     * Singleton slot filled by the private constructor through getInstance and emptied by
     * clearInstance; getSessionId reads it statically and answers 0 while it is empty.
     */
    private static PanelController instance = null;

    /**
     * Site record that every request reads for its serial number, keys and device index, and that
     * every sync writes into; most methods return early while it is null, so a caller must set it
     * before connecting.
     */
    public SyncEntry panel = null;
    /**
     * Chooses which server environment selectServer resolves; the connect methods copy it from or
     * to the panel's stored server and switch it between the two production values when the first
     * attempt fails.
     */
    int serverIndex;
    /**
     * Shared UdpClient used by every send and read; selectServer creates it on first use and only
     * stops it afterwards, while closeConnection releases it and sets it null so the next
     * selectServer builds a fresh one.
     */
    private UdpClient socket;
    /**
     * Gate checked at the top of nearly every request method; set by a fatal timeout in
     * waitForReply, a sessionless FORWARD_RAS in sendPacket, an unknown handshake refusal,
     * disconnectSession and stopSession, and cleared by selectServer and the connect methods.
     */
    private boolean stopped;
    /**
     * Boxed byte counter advanced by nextSequence; its value is written into each frame and
     * builder payload, and replies are matched to requests on its low eight bits.
     */
    private Byte sequence;
    /**
     * -1 means no connection has been set up yet, 0 means connected without a remote session, and
     * any other value is the session number from handleRemoteSession; sendPacket packs it into the
     * bits above the route and refuses FORWARD_RAS traffic while it is 0.
     */
    private int sessionId = -1;
    /**
     * Status of the last send as computed by sendAndCheck, either the echoed request number or a
     * PanelErrorCode value; handleRemoteSession and refreshPanelInfo inspect it after a failed
     * call.
     */
    private int lastResult;
    /**
     * Set by the connect methods just before their second-server attempt; while it is set and
     * probing is clear, a timed-out reply stops the controller, and waitForReply clears it at the
     * end of every wait.
     */
    private boolean retrying;
    /**
     * Set at the start of each connect and cleared before the fallback attempt, so a timeout
     * during the first attempt alone does not stop the controller.
     */
    private boolean probing;
    /**
     * Set only by disconnectSession so that sendAndCheck sends the end-session packet without
     * waiting and then marks the controller stopped.
     */
    private boolean endingSession;
    /**
     * Last encrypted packet that expected a reply; waitForReply resends it after each timed-out
     * poll.
     */
    private ByteBuffer pendingPacket;
    /**
     * Decrypted reply to the latest request, a text buffer for text replies, or null after a
     * timeout; each request overwrites it, so callers must parse it straight after their own
     * sendRequest.
     */
    private ByteBuffer response;
    /**
     * Holds a ConnectionMode code that decides both which key encryptPayload and decryptPacket use
     * and whether waitForReply accepts incoming packets at all; several methods switch it around
     * specific requests.
     */
    private int connectionMode;

    private final TextDecoder textDecoder = new TextDecoder();
    /**
     * Builds FORWARD_RAS payloads from the current sequence and panel, so each caller calls
     * nextSequence first and then passes the updated sequence field.
     */
    private final PacketBuilder packetBuilder = new PacketBuilder();
    /**
     * Stops disconnectSession from running twice for one connection; selectServer clears it.
     */
    private boolean disconnecting = false;

    /**
     * Registers the new object as the singleton so getInstance and getSessionId see it; sessionId
     * starts at -1 so disconnectSession does nothing before a connection exists.
     */
    private PanelController() {
        instance = this;
        panel = null;
        sessionId = -1;
    }

    /**
     * Moves the progress bar to the fixed mark 8 that ends the area phase; the door and output
     * phases finish at 16 and 40 and zones fill the bar, so one bar spans all four loaders.
     * Animation is used only from API 24, where the two-argument setProgress exists.
     */
    private static void setBarAreasDone(ProgressBar progressBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(8, true);
        } else {
            progressBar.setProgress(8);
        }
    }

    /**
     * Runs on the UI thread once per door reply received by loadDoors.
     */
    private static void incrementBarForDoors(ProgressBar progressBar) {
        progressBar.incrementProgressBy(1);
    }

    /**
     * Ends the door phase at mark 16 on the shared bar, animated from API 24.
     */
    private static void setBarDoorsDone(ProgressBar progressBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(16, true);
        } else {
            progressBar.setProgress(16);
        }
    }

    /**
     * Runs on the UI thread once per output reply received by loadOutputs.
     */
    private static void incrementBarForOutputs(ProgressBar progressBar) {
        progressBar.incrementProgressBy(1);
    }

    /**
     * Ends the output phase at mark 40 on the shared bar, animated from API 24.
     */
    private static void setBarOutputsDone(ProgressBar progressBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(40, true);
        } else {
            progressBar.setProgress(40);
        }
    }

    /**
     * Asks the panel for the area group checksum and compares the nine bytes at reply offsets 16
     * to 24 with the stored copy; a difference stores the new bytes and flags areas as changed and
     * not yet synced, while an equal checksum only clears the changed flag. Any failed or
     * malformed exchange returns silently and leaves the old flags.
     */
    private void syncAreaGroup(Context context) {
        if (stopped || panel == null) {
            return;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildGroupChecksumQuery(sequence, panel, GroupType.AREA_GROUP.getCode(), 8, true);
        if (!sendRequest(context, output, requestId)) {
            return;
        }
        // Offsets 6 and 7 are read next, so a reply of eight bytes or fewer is ignored.
        if (response.limit() <= 7) {
            return;
        }
        // Bytes 6 and 7 form a big-endian length, and the reply is accepted when its buffer holds
        // at least that length minus 3 bytes; every parser in this class applies the same test.
        int payloadLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() >= payloadLength - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode()) {
            if (response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                int count = 9;
                byte[] bytes = new byte[count];
                for (int i = 0; i < count; i++) {
                    // i + 16 never exceeds 24, so the mask leaves the index unchanged.
                    bytes[i] = response.get(i + 16 & 0xff);
                }
                panel.setAreasChanged(false);
                if (!Arrays.equals(bytes, panel.getAreaGroupData())) {
                    panel.setAreaGroupData(bytes);
                    panel.setAreasChanged(true);
                    panel.setAreasSynced(false);
                }
            }
        }
    }

    /**
     * Encrypts with AES in CBC mode with PKCS7 padding, so the output is the input rounded up to
     * the next 16-byte block, e.g. a 22-byte frame becomes 32 bytes. Any cipher failure is printed
     * and turned into null, which makes encryptPayload and then sendPacket abandon the send.
     */
    private static byte[] aesEncrypt(byte[] bytes, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec secKey = new SecretKeySpec(key, "AES");
            byte[] workVect = new byte[16];
            // Copies at most 16 IV bytes, so a longer or shorter IV still yields a valid 16-byte
            // vector, zero-filled at the end when short.
            System.arraycopy(iv, 0, workVect, 0, iv.length > workVect.length ? workVect.length : iv.length);
            cipher.init(Cipher.ENCRYPT_MODE, secKey, new IvParameterSpec(workVect));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void incrementBarForZones(ProgressBar progressBar) {
        progressBar.incrementProgressBy(1);
    }

    /**
     * Chooses the key and IV for an outgoing frame. Registration frames use the buffer filled in
     * the useAppKey branch, the UDP and UDP-forward session modes use the session key from
     * handleRemoteSession, and every other mode uses the device key from registration. The IV is
     * built from the salt alone, so decryptPacket can rebuild it from the clear header of a reply.
     */
    private ByteBuffer encryptPayload(ByteBuffer input, Integer salt, Boolean useAppKey) {
        if (panel == null) {
            return null;
        }
        byte[] iv = new byte[16];
        ByteBuffer keyBuffer = ByteBuffer.allocate(16);
        if (useAppKey) {
            keyBuffer.put(new byte[16]);
        } else if (connectionMode == ConnectionMode.UNICAST_TO_MYALARM_UDP.getCode() || connectionMode == ConnectionMode.UNICAST_TO_MYALARM_UDP_FORWARD.getCode()) {
            keyBuffer.put(panel.getSessionKey());
        } else {
            keyBuffer.put(panel.getDeviceKey());
        }
        for (int i = 0; i < 16; i++) {
            // The compound XOR narrows to a byte, so each IV byte takes one salt byte: salt
            // 0x11223344 gives the IV 44 33 22 11 repeated four times.
            int shift = (i % 4) * 8;
            iv[i] ^= salt >> shift;
        }
        // The whole backing array is encrypted, so the buffer passed in must be sized exactly to
        // its contents, as sendPacket allocates it.
        byte[] encrypted = aesEncrypt(input.array(), keyBuffer.array(), iv);
        if (encrypted == null) {
            return null;
        }
        return ByteBuffer.wrap(encrypted);
    }

    /**
     * Fills the progress bar when the zone phase ends, animated from API 24.
     */
    private static void setBarFull(ProgressBar progressBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progressBar.getMax(), true);
        } else {
            progressBar.setProgress(progressBar.getMax());
        }
    }

    /**
     * Queries whether output index+1 (1-based on the wire) matches the quick-select and
     * time-zone-enabled filters; the panel echoes the matching device number at NEXT_DEVICE_INDEX,
     * so a reply equal to index+1 means this output is under time-zone control. The cached output
     * is saved only when that flag flips.
     */
    private void syncOutputState(Context context, int index) {
        if (stopped || panel == null) {
            return;
        }
        int seq = nextSequence();
        int flags = OutputFilter.FILTER_ON_QUICK_SELECT.getValue() | OutputFilter.FILTER_ON_TIMEZONE_ENABLED.getValue();
        ByteBuffer output = packetBuilder.requestOutputInfo(sequence, panel, flags, index + 1, QueryMode.QUERY_EXISTS.getValue());
        if (!sendRequest(context, output, seq)) {
            return;
        }
        if (response.limit() <= 7) {
            return;
        }
        int payloadLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() >= payloadLength - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode()) {
            if (response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                byte status = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                Output point = panel.getOutputs().get(index);
                if (point.getControlledByTimeZone() != (status == index + 1)) {
                    boolean nextState = status == index + 1;
                    point.setControlledByTimeZone(nextState);
                    OutputRepository.Companion.updateOutput(context, point);
                }
            }
        }
    }

    /**
     * Fetches text field 0 of an area and stores it as the area name; the area is saved even when
     * the name is unchanged. Returns false only when the controller is stopped or the request
     * fails, which lets updateAreaAttributes end its chain.
     */
    private boolean syncAreaName(Context context, int index) {
        if (stopped || panel == null) {
            return false;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildTextQuery(sequence, panel, EventSource.AREA.getCode(), index, 0);
        if (!sendRequest(context, output, requestId)) {
            return false;
        }
        Area entry = panel.getAreas().get(0xff & index);
        String decoded = textDecoder.decode(response);
        if (!entry.getAreaName().equals(decoded)) {
            entry.setAreaName(decoded);
        }
        AreaRepository.Companion.saveArea(context, entry);
        return true;
    }

    /**
     * Same exchange as syncAreaName but for text field 10, stored as the part 1 name.
     */
    private boolean syncAreaLabel(Context context, int index) {
        if (stopped || panel == null) {
            return false;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildTextQuery(sequence, panel, EventSource.AREA.getCode(), index, 10);
        if (!sendRequest(context, output, requestId)) {
            return false;
        }
        Area entry = panel.getAreas().get(0xff & index);
        String decoded = textDecoder.decode(response);
        if (!entry.getAreaPart1Name().equals(decoded)) {
            entry.setAreaPart1Name(decoded);
        }
        AreaRepository.Companion.saveArea(context, entry);
        return true;
    }

    /**
     * Same exchange for text field 11, stored as the part 2 name; it runs last in
     * updateAreaAttributes.
     */
    private boolean syncAreaDescription(Context context, int index) {
        if (stopped || panel == null) {
            return false;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildTextQuery(sequence, panel, EventSource.AREA.getCode(), index, 11);
        if (!sendRequest(context, output, requestId)) {
            return false;
        }
        Area entry = panel.getAreas().get(0xff & index);
        String decoded = textDecoder.decode(response);
        if (!entry.getAreaPart2Name().equals(decoded)) {
            entry.setAreaPart2Name(decoded);
        }
        AreaRepository.Companion.saveArea(context, entry);
        return true;
    }

    /**
     * Performs the two-step mobile registration and returns 1 on success, 4 or 6 when the panel
     * reports those result codes, 6 when the reply carries an unexpected account, and 0 otherwise.
     * Step one sends requestRegistration and expects step 2 with result 1, carrying the device
     * index and a 16-byte device key, which are stored before the confirmation echoes the key
     * back. The confirmation must come back as step 4 with result 1, after which the site is
     * saved; any later failure puts back the key read before confirmation and marks the device
     * unregistered.
     */
    private int registerWithPanel(Context context) {
        int seqId = nextSequence();
        String siteCode = panel.getAppCode();
        if (!requestRegistration(context, siteCode, seqId)) {
            return 0;
        }
        // Wraps the same array so that the bulk get below reads from position 0 whatever the
        // response buffer's position is.
        ByteBuffer inbound = ByteBuffer.wrap(response.array());
        if (inbound.limit() <= 7) {
            return 0;
        }
        int packetLength = (inbound.get(6) << 8) + inbound.get(7);
        if (inbound.limit() < packetLength - 3) {
            return 0;
        }
        if (inbound.get(8) != PacketCommand.REGISTER_MOBILE.getCode()) {
            return 0;
        }
        if (inbound.get(9) != SessionMessageType.REGISTER_MOBILE.getCode()) {
            return 0;
        }
        byte[] account = new byte[]{0, 0, 0, 0};
        // Copies the first four bytes, which decryptPacket filled with the unmasked account.
        inbound.get(account, 0, 4);
        int[] registrationAccount = new int[]{186, 221, 240, 13};
        // An account other than the fixed registration account is reported with the same code 6
        // that the panel can return as a result, so connectToBestSiteDirect treats both alike and
        // retries on the other server.
        if ((account[0] & 0xff) != (registrationAccount[0] & 0xff) || (account[1] & 0xff) != (registrationAccount[1] & 0xff) || (account[2] & 0xff) != (registrationAccount[2] & 0xff) || (account[3] & 0xff) != (registrationAccount[3] & 0xff)) {
            return 6;
        }
        // decryptPacket put the route at byte 4 and the session bits at byte 5; a registration
        // reply must carry route 31 outside any session.
        byte route = inbound.get(4);
        byte session = inbound.get(5);
        if (route != 31 || session != 0) {
            return 0;
        }
        byte command = inbound.get(8);
        byte messageType = inbound.get(9);
        // Byte 12 carries the registration step and byte 13 its result; only result 1 at step 2
        // proceeds, and results 4 and 6 are passed back to the caller.
        byte step = inbound.get(12);
        byte result = inbound.get(13);
        if (result != 1 || step != 2 || command != PacketCommand.REGISTER_MOBILE.getCode() || messageType != SessionMessageType.REGISTER_MOBILE.getCode()) {
            if (result == 4) {
                return 4;
            }
            if (result == 6) {
                return 6;
            }
            return 0;
        }
        // Device index at offset 18, followed by the 16 key bytes at offsets 19 to 34.
        byte deviceIndex = inbound.get(18);
        ByteBuffer deviceKey = ByteBuffer.allocate(16);
        deviceKey.put(inbound.get(19));
        deviceKey.put(inbound.get(20));
        deviceKey.put(inbound.get(21));
        deviceKey.put(inbound.get(22));
        deviceKey.put(inbound.get(23));
        deviceKey.put(inbound.get(24));
        deviceKey.put(inbound.get(25));
        deviceKey.put(inbound.get(26));
        deviceKey.put(inbound.get(27));
        deviceKey.put(inbound.get(28));
        deviceKey.put(inbound.get(29));
        deviceKey.put(inbound.get(30));
        deviceKey.put(inbound.get(31));
        deviceKey.put(inbound.get(32));
        deviceKey.put(inbound.get(33));
        deviceKey.put(inbound.get(34));
        panel.setDeviceIndex((int) deviceIndex);
        // Kept so a failed confirmation can restore the key held before this step.
        byte[] previousKey = panel.getDeviceKey();
        panel.setDeviceKey(deviceKey.array());
        int followUpId = nextSequence();
        // The confirmation reply must be well formed and report step 4 with result 1; any other
        // outcome falls through to the rollback below.
        if (confirmRegistration(context, deviceKey, followUpId)) {
            if (response.limit() > 7) {
                packetLength = (response.get(6) << 8) + response.get(7);
                if (response.limit() >= packetLength - 3) {
                    if (response.get(8) == PacketCommand.REGISTER_MOBILE.getCode() && response.get(9) == SessionMessageType.REGISTER_MOBILE.getCode()) {
                        command = response.get(8);
                        messageType = response.get(9);
                        step = response.get(12);
                        if (response.get(13) == 1 && step == 4 && command == PacketCommand.REGISTER_MOBILE.getCode() && messageType == SessionMessageType.REGISTER_MOBILE.getCode()) {
                            panel.setDeviceIndex((int) deviceIndex);
                            SiteRepository.Companion.saveSite(context, panel);
                            return 1;
                        }
                    }
                }
            }
        }
        // Rollback for every failure after step one: the device counts as unregistered again and
        // the earlier key returns.
        panel.setDeviceIndex(RegistrationStatus.NOT_REGISTERED.getCode());
        panel.setDeviceKey(previousKey);
        return 0;
    }

    /**
     * Compares the panel's local group checksum with the stored copy, storing the new bytes on a
     * change; UNAVAILABLE covers a stopped controller, a missing panel and any failed query.
     * syncPanelState uses CHANGED to decide whether to run the finer group checks.
     */
    private PanelStatus checkSiteChanged(Context context) {
        if (stopped || panel == null) {
            return PanelStatus.UNAVAILABLE;
        }
        byte[] fetched = fetchLocalGroup(context);
        if (fetched == null) {
            return PanelStatus.UNAVAILABLE;
        }
        if (Arrays.equals(fetched, panel.getLocalGroupData())) {
            return PanelStatus.UNCHANGED;
        }
        panel.setLocalGroupData(fetched);
        return PanelStatus.CHANGED;
    }

    /**
     * Reads an area's status block and copies it into the area record, then saves it; the area is
     * addressed 1-based on the wire. Offsets 20 to 22 hold bit flags read from the top bit down,
     * offsets 23 to 29 hold zone counts, offset 30 holds the area state in its low nibble and
     * offset 41 holds programming and test flags.
     */
    private void syncAreaFlags(Context context, int index) {
        if (stopped || panel == null) {
            return;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildStatusQuery(sequence, panel, QueryCommand.QUERY_AREA.getCode(), (index + 1) & 0xff);
        if (!sendRequest(context, output, requestId)) {
            return;
        }
        if (response.limit() <= 7) {
            return;
        }
        int payloadLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() >= payloadLength - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode()) {
            if (response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                Area entry = panel.getAreas().get(0xff & index);
                byte byte1 = response.get(20);
                byte byte2 = response.get(21);
                byte byte3 = response.get(22);
                byte byte4 = response.get(23);
                byte byte5 = response.get(24);
                byte byte6 = response.get(25);
                byte byte7 = response.get(26);
                byte byte8 = response.get(27);
                byte byte9 = response.get(28);
                byte byte10 = response.get(29);
                byte byte11 = response.get(30);
                byte extraFlags = response.get(41);
                // Bit 0 of the first flag byte is not read.
                entry.setCodepadAlarm((byte1 & 0x80) != 0);
                entry.setBypassStatus((byte1 & 64) != 0);
                entry.setBurglaryAlarmMemory((byte1 & 32) != 0);
                entry.setBurglaryAlarm((byte1 & 16) != 0);
                entry.setAudibleMemory((byte1 & 8) != 0);
                entry.setAudibleAlarm((byte1 & 4) != 0);
                entry.setAlarmMemory((byte1 & 2) != 0);
                entry.setFireAlarmMemory((byte2 & 128) != 0);
                entry.setFireAlarm((byte2 & 64) != 0);
                entry.setExitTiming((byte2 & 32) != 0);
                entry.setEntryTiming((byte2 & 16) != 0);
                entry.setDoorAlarmMemory((byte2 & 8) != 0);
                entry.setDoorAlarm((byte2 & 4) != 0);
                entry.setDeadmanAlarm((byte2 & 2) != 0);
                entry.setCodepadAlarmMemory((byte2 & 1) != 0);
                entry.setUserAlarm((byte3 & 128) != 0);
                entry.setTelcoAlarm((byte3 & 64) != 0);
                entry.setSilentAlarm((byte3 & 32) != 0);
                entry.setPreArming((byte3 & 16) != 0);
                entry.setPanicAlarm((byte3 & 8) != 0);
                entry.setMedicalAlarm((byte3 & 4) != 0);
                entry.setOutputAlarm((byte3 & 2) != 0);
                entry.setInAlarm((byte3 & 1) != 0);
                entry.setChimesZonesNotReady((short) byte4);
                entry.setZonesAutoBypassed((short) byte5);
                entry.setZonesBypassed((short) byte6);
                entry.setZonesInSensorWatch((short) byte7);
                entry.setZonesNotReady((short) byte8);
                entry.setZonesNotReadyToArmInPart1((short) byte9);
                entry.setZonesNotReadyToArmInPart2((short) byte10);
                entry.setPart1Programmed((extraFlags & 1) != 0);
                entry.setPart2Programmed((extraFlags & 2) != 0);
                entry.setZoneAlarm((extraFlags & 128) != 0);
                entry.setWeeklyTestDue((extraFlags & 64) != 0);
                // A programmed part 2 implies part 1 is programmed too, whatever bit 0 of the
                // extra flags says.
                if (entry.getPart2Programmed()) {
                    if (!entry.getPart1Programmed()) {
                        entry.setPart1Programmed(true);
                    }
                }
                // Only the low four bits carry the state; the high nibble is dropped.
                entry.setAreaState(byte11 & 0x0f);
                AreaRepository.Companion.saveArea(context, entry);
            }
        }
    }

    /**
     * Opens a fresh conversation in the base unicast mode with sequence and session reset to 0,
     * then asks the server for the site's app parameters with no payload. From the reply it copies
     * two flag bytes into the site settings and stores the site address from bytes 25 to 28, which
     * arrive lowest byte first, so byte 28 becomes the first dotted field. Returns false on any
     * send or format failure without touching the site.
     */
    private boolean fetchSiteParameters(Context context) {
        stopped = false;
        connectionMode = ConnectionMode.UNICAST_TO_MYALARM.getCode();
        sequence = 0;
        sessionId = 0;
        int seqId = nextSequence();
        if (!requestSiteParameters(context, seqId)) {
            return false;
        }
        if (response.limit() <= 7) {
            return false;
        }
        int packetLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() < packetLength - 3) {
            return false;
        }
        if (response.get(8) != PacketCommand.APP_SITE_PARAMETERS.getCode()) {
            return false;
        }
        if (response.get(9) != SessionMessageType.APP_SITE_PARAMETERS.getCode()) {
            return false;
        }
        byte flagsA = response.get(31);
        byte flagsB = response.get(32);
        // Remote access is set when bit 0 is clear, the opposite sense of the other flags.
        panel.setRemoteAccess((flagsA & 1) == 0);
        panel.setAlwaysRequirePIN((flagsA & 2) != 0);
        panel.setConfirmStateChange((flagsA & 4) != 0);
        panel.setOutputsEnabled((flagsA & 8) != 0);
        panel.setDoorsEnabled((flagsA & 16) != 0);
        panel.setHistoryEnabled((flagsA & 32) != 0);
        panel.setPanicEnabled((flagsA & 64) != 0);
        panel.setZoneBypassEnabled((flagsA & 128) != 0);
        panel.setExtendedPanic((flagsB & 1) != 0);
        // Each byte is masked to 0 to 255 before formatting so high values do not print as
        // negative.
        String hashString = String.format(Locale.US, "%d.%d.%d.%d", response.get(28) & 0xFF, response.get(27) & 0xFF, response.get(26) & 0xFF, response.get(25) & 0xFF);
        panel.setIpAddress(hashString);
        return true;
    }

    /**
     * Checks the user group checksum like syncAreaGroup but does not reset a synced flag. The
     * checksum covers 990 users when the firmware number is at least 22600 and 255 otherwise;
     * fetchPanelVersion builds that number from major, minor and release, so version 2.26.0 gives
     * 22600, and this method relies on that stored value.
     */
    private void syncUserGroup(Context context) {
        if (stopped || panel == null) {
            return;
        }
        int requestId = nextSequence();
        int userCount = panel.getFirmwareVersion().intValue() >= 22600 ? 990 : 255;
        ByteBuffer output = packetBuilder.buildGroupChecksumQuery(sequence, panel, GroupType.USER_GROUP.getCode(), userCount, true);
        if (!sendRequest(context, output, requestId)) {
            return;
        }
        if (response.limit() <= 7) {
            return;
        }
        int payloadLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() >= payloadLength - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode()) {
            if (response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                int bytesToCopy = 9;
                byte[] userBytes = new byte[bytesToCopy];
                for (int i = 0; i < bytesToCopy; i++) {
                    userBytes[i] = response.get(i + 16 & 0xff);
                }
                panel.setUsersChanged(false);
                if (!Arrays.equals(userBytes, panel.getUserGroupData())) {
                    panel.setUserGroupData(userBytes);
                    panel.setUsersChanged(true);
                }
            }
        }
    }

    /**
     * Rebuilds the in-use flags of all areas by walking the panel's list of used areas. Every area
     * is first marked unused and saved; each query asks for the next used area after previousSlot,
     * and the 1-based number that comes back marks its area in use and every skipped area unused.
     * Example: from 0 a reply of 3 clears areas 0 and 1 and marks area 2 used. Returns true when
     * the panel repeats the slot or answers 0, and false when a send fails or the controller
     * stops.
     */
    private boolean loadAreas(Activity activity, ProgressBar progressBar) {
        if (stopped || panel == null) {
            return false;
        }
        Context appContext = activity.getApplicationContext();
        for (int slot = 0; slot < SystemLimit.AREA_MAX.getLimit(); slot++) {
            Area entry = panel.getAreas().get(0xff & slot);
            entry.setInUse(false);
            AreaRepository.Companion.saveArea(appContext, entry);
        }
        Integer previousSlot = 0;
        Integer lastSlot = 255;
        // lastSlot stays 255, so apart from a stop the loop condition only ends the walk when the
        // panel reports slot 255; the normal exit is the return inside.
        while (!previousSlot.equals(lastSlot) && !stopped && panel != null) {
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestAreaInfo(sequence, panel, AreaFilter.FILTER_ON_USED.getValue(), previousSlot, QueryMode.QUERY_NEXT.getValue());
            if (!sendRequest(appContext, output, requestId)) {
                return false;
            }
            // The bar moves once per successful exchange, before the reply is checked, so
            // malformed replies still advance it.
            activity.runOnUiThread(() -> incrementBarForAreas(progressBar));
            // A short or malformed reply repeats the same query, because previousSlot has not
            // moved.
            if (response.limit() <= 7) {
                continue;
            }
            int payloadLength = (response.get(6) << 8) + response.get(7);
            if (response.limit() < payloadLength - 3) {
                continue;
            }
            if (response.get(8) != PacketCommand.FORWARD_RAS.getCode()) {
                continue;
            }
            if (response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                continue;
            }
            Integer nextSlot = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode()) & 0xff;
            // The panel answers 0, or repeats the slot it was given, when no further used area
            // exists.
            if (nextSlot.equals(previousSlot) || nextSlot == 0) {
                activity.runOnUiThread(() -> setBarAreasDone(progressBar));
                return true;
            }

            // Both branches clear the same gap of skipped areas; when nextSlot is previousSlot + 1
            // the loop has nothing to do.
            if (previousSlot + 1 == nextSlot) {
                if (nextSlot != 1) {
                    if (nextSlot < SystemLimit.AREA_MAX.getLimit()) {
                        for (int i = previousSlot + 1; i < nextSlot; i++) {
                            Area entry = panel.getAreas().get((i - 1) & 0xff);
                            entry.setInUse(false);
                            AreaRepository.Companion.saveArea(appContext, entry);
                        }
                    }
                }
            } else if (nextSlot < SystemLimit.AREA_MAX.getLimit()) {
                for (int i = previousSlot + 1; i < nextSlot; i++) {
                    Area entry = panel.getAreas().get((i - 1) & 0xff);
                    entry.setInUse(false);
                    AreaRepository.Companion.saveArea(appContext, entry);
                }
            }

            // Slots beyond AREA_MAX are walked past but not stored.
            if (nextSlot - 1 < SystemLimit.AREA_MAX.getLimit()) {
                Area entry = panel.getAreas().get((nextSlot - 1) & 0xff);
                entry.setInUse(true);
                AreaRepository.Companion.saveArea(appContext, entry);
            }

            lastSlot = 255;
            previousSlot = nextSlot;
        }
        return false;
    }

    /**
     * Frames, encrypts and sends one request, returning whether a reply matching requestId
     * arrived. A random 32-bit salt masks the clear nine-byte header: four salt bytes, four
     * account bytes and one route byte. The six-byte inner frame plus payload is encrypted with a
     * key and IV chosen by encryptPayload from the salt. Registration uses a fixed account; all
     * other commands pack the serial number. PANEL_INFO is sent without waiting for a reply.
     */
    private boolean sendPacket(Context context, int command, int route, ByteBuffer packet, int requestId, boolean allowRetry) {
        if (stopped || panel == null) {
            return false;
        }
        Random random = new SecureRandom();
        RequestHeader header = new RequestHeader();
        ByteBuffer frame = ByteBuffer.allocate((packet != null ? packet.limit() : 0) + 6);
        int[] salt = new int[]{0, 0, 0, 0};
        salt[0] = random.nextInt(255);
        salt[1] = random.nextInt(255);
        salt[2] = random.nextInt(255);
        salt[3] = random.nextInt(255);
        // Builds the salt big-endian from the four random values: 0x11, 0x22, 0x33 and 0x44 give
        // 0x11223344.
        header.setSalt(salt[0]);
        header.setSalt((header.getSalt() << 8) + salt[1]);
        header.setSalt((header.getSalt() << 8) + salt[2]);
        header.setSalt((header.getSalt() << 8) + salt[3]);
        // the account label is a string of decimal digits packed two per byte, right-aligned into four bytes
        Integer auth1;
        Integer auth2;
        Integer auth3;
        Integer auth4;
        // Serial "12345678" packs to 0x12, 0x34, 0x56, 0x78; "123456" to 0x00, 0x12, 0x34, 0x56;
        // "1234" to 0x00, 0x00, 0x12, 0x34. A final digit without a partner, such as the 3 in
        // "123", is not packed, and an empty serial gives four zero bytes.
        digits:
        {
            // Registration frames carry a fixed account instead of the serial, which decryptPacket
            // recognises on the replies.
            if (command == PacketCommand.REGISTER_MOBILE.getCode()) {
                auth1 = 186;
                auth2 = 221;
                auth3 = 240;
                auth4 = 13;
                break digits;
            }
            if (panel.getSerialNumber().length() > 0) {
                byte digit1 = (byte) (panel.getSerialNumber().charAt(0) - '0');
                if (panel.getSerialNumber().length() > 1) {
                    auth1 = (digit1 << 4) + (byte) (panel.getSerialNumber().charAt(1) - '0');
                    if (panel.getSerialNumber().length() > 2) {
                        byte digit2 = (byte) (panel.getSerialNumber().charAt(2) - '0');
                        if (panel.getSerialNumber().length() > 3) {
                            auth2 = (digit2 << 4) + (byte) (panel.getSerialNumber().charAt(3) - '0');
                            if (panel.getSerialNumber().length() > 4) {
                                byte digit3 = (byte) (panel.getSerialNumber().charAt(4) - '0');
                                if (panel.getSerialNumber().length() > 5) {
                                    auth3 = (digit3 << 4) + (byte) (panel.getSerialNumber().charAt(5) - '0');
                                    if (panel.getSerialNumber().length() > 6) {
                                        byte digit4 = (byte) (panel.getSerialNumber().charAt(6) - '0');
                                        if (panel.getSerialNumber().length() > 7) {
                                            auth4 = (digit4 << 4) + (byte) (panel.getSerialNumber().charAt(7) - '0');
                                            break digits;
                                        }
                                    }
                                    auth4 = auth3;
                                    auth3 = auth2;
                                    auth2 = auth1;
                                    auth1 = 0;
                                    break digits;
                                }
                            }
                            auth4 = auth2;
                            auth3 = auth1;
                            auth2 = 0;
                            auth1 = 0;
                            break digits;
                        }
                    }
                    auth4 = auth1;
                    auth3 = 0;
                    auth2 = 0;
                    auth1 = 0;
                    break digits;
                }
            }
            auth1 = 0;
            auth2 = 0;
            auth3 = 0;
            auth4 = 0;
        }
        // Assembles auth4 as the top byte down to auth1 as the bottom; the header writes the
        // masked value lowest byte first, so auth1 goes on the wire first. Addition binds tighter
        // than XOR, so the whole account is masked with the salt.
        int account = auth4.intValue() << 8;
        account = (account + auth3.intValue()) << 8;
        account = (account + auth2.intValue()) << 8;
        header.setMaskedAccount(account + auth1.intValue() ^ header.getSalt());
        // The registered device index fills the first two frame bytes.
        header.setTypeCode(panel.getDeviceIndex());
        // These commands run outside any remote session and always carry session 0.
        if (command == PacketCommand.INSTALLER_INFO.getCode() || command == PacketCommand.HISTORY.getCode() || command == PacketCommand.REMOTE_SESSION.getCode() || command == PacketCommand.PANEL_INFO.getCode()) {
            header.setSession(0);
        } else {
            header.setSession(sessionId);
        }
        // FORWARD_RAS needs a session; without one the controller stops and reports NO_PACKET.
        if (command == PacketCommand.FORWARD_RAS.getCode() && sessionId == 0) {
            lastResult = PanelErrorCode.NO_PACKET.getCode();
            stopped = true;
            return false;
        }
        // Only the low byte of this length is written into the frame below.
        header.setLength(PacketHeader.MYALARM_PLENGTH_HEADER.getCode() + (packet != null ? packet.limit() : 0));
        header.setCommand(command);
        header.setRoute(route);
        header.setSequence(sequence);
        header.setReserved(0);
        // Route fills the low five bits and the session number the bits above; XOR with the top
        // salt byte hides it, and decryptPacket undoes the same XOR.
        int routeByte = (header.getRoute() | header.getSession() << 5) ^ header.getSalt() >>> 24;
        byte[] headerBytes = new byte[]{
                (byte) header.getSalt(),
                (byte) (header.getSalt() >>> 8),
                (byte) (header.getSalt() >>> 16),
                (byte) (header.getSalt() >>> 24),
                (byte) header.getMaskedAccount(),
                (byte) (header.getMaskedAccount() >>> 8),
                (byte) (header.getMaskedAccount() >>> 16),
                (byte) (header.getMaskedAccount() >>> 24),
                (byte) routeByte
        };
        // Six-byte inner frame: device index high and low, reserved, command, sequence and length;
        // it and the payload are encrypted together.
        frame.put(new byte[]{
                (byte) (header.getTypeCode() >> 8),
                (byte) header.getTypeCode(),
                (byte) header.getReserved(),
                (byte) header.getCommand(),
                (byte) header.getSequence(),
                (byte) header.getLength()
        });
        if (packet != null) {
            frame.put(packet.array());
        }
        // The third argument selects the registration key for REGISTER_MOBILE frames.
        ByteBuffer body = encryptPayload(frame, header.getSalt(), command == PacketCommand.REGISTER_MOBILE.getCode());
        if (body == null) {
            return false;
        }
        // The clear nine-byte header is placed in front of the ciphertext.
        ByteBuffer outbound = ByteBuffer.allocate(9 + body.limit());
        outbound.put(headerBytes);
        outbound.put(body);
        boolean awaitReply = command != PacketCommand.PANEL_INFO.getCode();
        return sendAndCheck(context, outbound, requestId, awaitReply, allowRetry);
    }

    /**
     * Sends a builder payload as FORWARD_RAS with resends allowed; nearly all queries and control
     * commands go through here and then read the shared response.
     */
    private boolean sendRequest(Context context, ByteBuffer packet, int requestId) {
        if (stopped) {
            return false;
        }
        return sendPacket(context, PacketCommand.FORWARD_RAS.getCode(), SessionMessageType.FORWARD_RAS.getCode(), packet, requestId, true);
    }

    /**
     * Waits for the reply to request number sequence and returns a status: the echoed request
     * number on success, or a PanelErrorCode value. It polls the socket queue five seconds at a
     * time, at most four times, resending pendingPacket after each empty poll when retries are
     * allowed; without retries the first empty poll ends the wait. Each packet is decrypted and
     * sorted into server notices, session-level replies, or FORWARD_RAS replies whose echoed
     * number at byte 13 matches. The chosen packet, or null, ends up in response.
     */
    private int waitForReply(Context context, int sequence, boolean allowRetry) {
        int status = PanelErrorCode.NO_REPLY_FOR_PACKET_SENT.getCode();
        ByteBuffer packet = null;
        int attempts = 1;
        boolean done = false;
        while (attempts < 5 && !done && !stopped) {
            ByteBuffer received;
            try {
                // An interrupt retries the poll without counting an attempt.
                received = socket.getQueue().poll(5L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                continue;
            }
            packet = received;
            if (received == null) {
                if (!allowRetry) {
                    attempts = 5;
                    continue;
                }
                ++attempts;
                // Resends the stored packet and asks the socket to expect a reply again.
                socket.setOutgoing(pendingPacket);
                socket.send(true);
                continue;
            }
            // In any other connection mode packets are drained and ignored.
            if (connectionMode != ConnectionMode.UNICAST_TO_MYALARM.getCode()
                    && connectionMode != ConnectionMode.UNICAST_TO_MYALARM_UDP.getCode()
                    && connectionMode != ConnectionMode.UNICAST_TO_MYALARM_UDP_FORWARD.getCode()
                    && connectionMode != ConnectionMode.UNICAST_TO_MYALARM_UDP_HISTORY.getCode()) {
                continue;
            }
            ByteBuffer decrypted = decryptPacket(received);
            // Packets that fail to decrypt, such as those for another account, are skipped.
            if (decrypted == null) {
                continue;
            }
            // messages originated by the server rather than by the panel report session errors
            boolean serverMessage = decrypted.get(5) == 0 && connectionMode != ConnectionMode.UNICAST_TO_MYALARM.getCode()
                    && connectionMode != ConnectionMode.UNICAST_TO_MYALARM_UDP_HISTORY.getCode()
                    || decrypted.get(8) == PacketCommand.REMOTE_SESSION.getCode() && decrypted.get(13) != 1;
            if (serverMessage) {
                // NO_FREE_SESSIONS and PANEL_NOT_ONLINE end the wait with an error status, while
                // the three panel-state codes below are handed back as a normal reply so
                // handleRemoteSession can read the code; other server notices are ignored.
                if (decrypted.get(13) == ConnectionError.NO_FREE_SESSIONS.getCode()) {
                    status = PanelErrorCode.NO_FREE_SESSIONS.getCode();
                    done = true;
                    continue;
                }
                if (decrypted.get(13) == ConnectionError.PANEL_NOT_ONLINE.getCode()) {
                    status = PanelErrorCode.PANEL_NOT_ONLINE.getCode();
                    done = true;
                    continue;
                }
                if (decrypted.get(13) != ConnectionError.PANEL_NOT_SEEN_RECENTLY.getCode()
                        && decrypted.get(13) != ConnectionError.PANEL_SUSPENDED.getCode()
                        && decrypted.get(13) != ConnectionError.PANEL_QUARANTINED.getCode()) {
                    continue;
                }
                // Reporting the current sequence makes sendAndCheck treat the notice as the
                // awaited reply.
                status = this.sequence;
                packet = decrypted;
                done = true;
                continue;
            }
            // These commands are matched by command alone, so the first one received is taken as
            // the reply.
            if (decrypted.get(8) == PacketCommand.REMOTE_SESSION.getCode()
                    || decrypted.get(8) == PacketCommand.REGISTER_MOBILE.getCode()
                    || decrypted.get(8) == PacketCommand.APP_SITE_PARAMETERS.getCode()
                    || decrypted.get(8) == PacketCommand.HISTORY.getCode()) {
                status = this.sequence;
                packet = decrypted;
                done = true;
                continue;
            }
            if (decrypted.get(8) != PacketCommand.FORWARD_RAS.getCode()) {
                continue;
            }
            // Drops stale FORWARD_RAS replies to earlier requests; the comparison uses the low
            // eight bits on both sides.
            if ((sequence & 0xff) != (decrypted.get(13) & 0xff)) {
                continue;
            }
            // Byte 16 holds the reply kind: the first group of codes is a normal reply, 130 is
            // mapped to PANEL_NAK, 133 carries text, and any other code keeps waiting without
            // using up an attempt.
            switch (decrypted.get(16) & 0xff) {
                case 129:
                case 136:
                case 137:
                case 139:
                case 140:
                case 142:
                case 143:
                case 145: {
                    status = decrypted.get(13) & 0xff;
                    packet = decrypted;
                    done = true;
                    break;
                }
                case 130: {
                    status = PanelErrorCode.PANEL_NAK.getCode();
                    packet = decrypted;
                    done = true;
                    break;
                }
                case 133: {
                    if (decrypted.limit() > 7) {
                        // The text is copied from offset 22 up to the first zero byte, never past
                        // the declared length or 42, whichever is smaller; the text buffer
                        // replaces the packet in response, and that is what textDecoder later
                        // decodes.
                        int bytesRead = Math.min((decrypted.get(6) << 8) + decrypted.get(7), 42);
                        if (decrypted.limit() >= bytesRead - 3 && decrypted.get(8) == PacketCommand.FORWARD_RAS.getCode()
                                && decrypted.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                            ByteBuffer text = ByteBuffer.allocate(bytesRead);
                            for (int index = 22; index < bytesRead; index++) {
                                int value = index & 0xff;
                                if (decrypted.get(value) == 0) {
                                    break;
                                }
                                text.put(decrypted.get(value));
                            }
                            status = decrypted.get(13) & 0xff;
                            packet = text;
                            done = true;
                        }
                    }
                    break;
                }
                default: {
                    status = PanelErrorCode.NO_PACKET.getCode();
                }
            }
        }
        // A missed reply or lack of free sessions becomes fatal when the fallback server is in use
        // outside a probe, or when a live session has used all attempts: the status turns into
        // PANEL_NAK, the socket stops and a closingConnection local broadcast tells listeners in
        // the app.
        if ((status == PanelErrorCode.NO_REPLY_FOR_PACKET_SENT.getCode() || status == PanelErrorCode.NO_FREE_SESSIONS.getCode())
                && !stopped
                && (retrying && !probing || sessionId != 0 && attempts == 5)) {
            status = PanelErrorCode.PANEL_NAK.getCode();
            stopped = true;
            socket.stop();
            Intent stopIntent = new Intent("closingConnection");
            LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
        }
        // Cleared after every wait, so sendAndCheck's retrying test can only fail on a path where
        // no wait ran.
        retrying = false;
        response = packet;
        return status;
    }

    /**
     * Fetches text field 0 of door index and stores it as the door name; the door is saved even
     * when unchanged.
     */
    private boolean syncDoorName(Context context, int index) {
        if (stopped || panel == null) {
            return false;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildTextQuery(sequence, panel, EventSource.DOOR.getCode(), index & 0xffff, 0);
        if (!sendRequest(context, output, requestId)) {
            return false;
        }
        Door door = panel.getDoors().get(0xff & index);
        String decoded = textDecoder.decode(response);
        if (!door.getDoorName().equals(decoded)) {
            door.setDoorName(decoded);
        }
        DoorAccess.Companion.updateDoor(context, door);
        return true;
    }

    /**
     * Reads door index+1's status and derives the cached door state, then saves it. Offsets 20 and
     * 21 are flag bytes and 23 to 25 hold the time zone, egress zone and sense zone numbers.
     * Without a sense input the open bit decides unlocked or locked, with the overridden variants
     * when overridden; with one, any sense status means OPENED, otherwise the open bit picks
     * unlocked or locked. A non-zero time zone marks the door as time-zone controlled.
     */
    private void syncDoorState(Context context, int index) {
        if (stopped || panel == null) {
            return;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildStatusQuery(sequence, panel, QueryCommand.QUERY_DOOR.getCode(), index + 1);
        if (!sendRequest(context, output, requestId)) {
            return;
        }
        if (response.limit() <= 7) {
            return;
        }
        int payloadLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() >= payloadLength - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode()) {
            if (response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                byte byte1 = response.get(20);
                byte byte2 = response.get(21);
                byte byte4 = response.get(23);
                byte byte5 = response.get(24);
                byte byte6 = response.get(25);

                Door door = panel.getDoors().get(0xff & index);
                door.setForcedOpen((byte1 & 128) != 0);
                door.setFireOverride((byte1 & 64) != 0);
                door.setTimeZoneOverride((byte1 & 32) != 0);
                door.setSecured((byte1 & 16) != 0);
                door.setOverridden((byte1 & 8) != 0);
                door.setOpenTooLong((byte1 & 4) != 0);
                door.setOpen((byte1 & 2) != 0);
                // Keeps bit 3 in place, so the sense status is 0 or 8.
                door.setSenseStatus(byte2 & 8);
                door.setHasSenseFitted((byte2 & 4) != 0);
                door.setManualOverride((byte2 & 2) != 0);
                door.setHasReader((byte2 & 1) != 0);
                door.setTimeZone((int) byte4);
                door.setEgressZone((int) byte5);
                door.setSenseZone((int) byte6);

                if (!door.getHasSenseFitted()) {
                    if (door.getOpen()) {
                        if (door.getOverridden()) {
                            door.setDoorState(DoorState.UNLOCKED_OVERRIDDEN.getCode());
                        } else {
                            door.setDoorState(DoorState.UNLOCKED.getCode());
                        }
                    } else {
                        if (door.getOverridden()) {
                            door.setDoorState(DoorState.LOCKED_OVERRIDDEN.getCode());
                        } else {
                            door.setDoorState(DoorState.LOCKED.getCode());
                        }
                    }
                } else {
                    if (door.getSenseStatus().intValue() != 0) {
                        door.setDoorState(DoorState.OPENED.getCode());
                    } else {
                        if (door.getOpen()) {
                            door.setDoorState(DoorState.UNLOCKED.getCode());
                        } else {
                            door.setDoorState(DoorState.LOCKED.getCode());
                        }
                    }
                }

                if (door.getTimeZone().intValue() != 0) {
                    door.setControlledByTimeZone(true);
                } else {
                    door.setControlledByTimeZone(false);
                }

                DoorAccess.Companion.updateDoor(context, door);
            }
        }
    }

    /**
     * Walks the panel's list of doors matching one trouble filter, saving one Trouble per door and
     * returning how many were found. Each query asks for the next matching door after next; a
     * reply naming a new non-zero door records it and moves on, while a repeated or zero index, or
     * a failed send, ends the walk. A short or malformed reply repeats the same query, and a stop
     * midway returns 0. The description is the stored door name, or a placeholder, plus the status
     * text for the filter.
     */
    private int loadDoorTroubles(Context context, int flags) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestDoorInfo(sequence, panel, flags, next, QueryMode.QUERY_NEXT.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int payloadLength = (response.get(6) << 8) + response.get(7);
                if (response.limit() < payloadLength - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleDevice(DeviceType.DETY_DOOR.getTypeId());
                        trouble.setTroubleType(flags);
                        Door door = DoorAccess.Companion.findDoorByNumber(context, deviceIndex, panel.getId());
                        String label;
                        if (door != null) {
                            label = door.getDoorName();
                        } else {
                            label = "Door " + deviceIndex + " name";
                        }
                        if (flags == DoorFilter.FILTER_ON_MISSING.getValue()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_missing));
                        } else if (flags == DoorFilter.FILTER_ON_IN_DOTL.getValue()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_dotl));
                        } else if (flags == DoorFilter.FILTER_ON_IN_TROUBLE.getValue()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_trouble));
                        } else if (flags == DoorFilter.FILTER_ON_FORCED.getValue()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_door_forced));
                        } else {
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_door_trouble));
                        }
                        TroubleService.Companion.saveTrouble(context, trouble);
                    }
                    ++count;
                    next = deviceIndex;
                    continue;
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Rebuilds door usage and paging like loadAreas, with three differences: a failed send repeats
     * the query instead of ending the walk, each found door is reset to LOCKED with override and
     * reader flags cleared, and each used door gets a page number. Pages fill in groups of
     * PageSize.PAGE_8's size, so the first group of used doors shares page 1 and the next page 2.
     * Returns true at the end of the list and false when the controller stops, the panel is
     * cleared or door 255 is reported.
     */
    private boolean loadDoors(Activity activity, ProgressBar progressBar) {
        if (stopped || panel == null) {
            return false;
        }
        Context appContext = activity.getApplicationContext();
        for (int slot = 0; slot < SystemLimit.DOOR_MAX.getLimit(); slot++) {
            Door door = panel.getDoors().get(0xff & slot);
            door.setDoorState(DoorState.NOT_USED.getCode());
            door.setInUse(false);
            door.setPageNum(0);
            DoorAccess.Companion.updateDoor(appContext, door);
        }
        int previousSlot = 0;
        int page = 1;
        int pageSlot = 0;
        while (previousSlot != 255) {
            if (stopped || panel == null) {
                return false;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestDoorInfo(sequence, panel, DoorFilter.FILTER_ON_USED.getValue() | DoorFilter.FILTER_ON_USER_ACCESS.getValue(), previousSlot, QueryMode.QUERY_NEXT.getValue());
            if (!sendRequest(appContext, output, requestId)) {
                continue;
            }
            if (progressBar != null) {
                activity.runOnUiThread(() -> incrementBarForDoors(progressBar));
            }
            if (response.limit() <= 7) {
                continue;
            }
            int payloadLength = (response.get(6) << 8) + response.get(7);
            if (response.limit() < payloadLength - 3) {
                continue;
            }
            if (response.get(8) != PacketCommand.FORWARD_RAS.getCode()) {
                continue;
            }
            if (response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                continue;
            }
            int deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode()) & 0xFF;
            if (deviceIndex == previousSlot || deviceIndex == 0) {
                if (progressBar != null) {
                    activity.runOnUiThread(() -> setBarDoorsDone(progressBar));
                }
                return true;
            }
            // Steps past the previous door; any door numbers between it and the new one are unused
            // and cleared.
            ++previousSlot;
            if (previousSlot != deviceIndex) {
                while (previousSlot < deviceIndex) {
                    if (previousSlot - 1 < SystemLimit.DOOR_MAX.getLimit()) {
                        Door door = panel.getDoors().get((previousSlot - 1) & 0xff);
                        door.setDoorState(DoorState.NOT_USED.getCode());
                        door.setInUse(false);
                        door.setPageNum(0);
                        DoorAccess.Companion.updateDoor(appContext, door);
                    }
                    previousSlot++;
                }
            }
            if (deviceIndex - 1 < SystemLimit.DOOR_MAX.getLimit()) {
                Door door = panel.getDoors().get((deviceIndex - 1) & 0xFF);
                door.setDoorState(DoorState.LOCKED.getCode());
                door.setInUse(true);
                door.setManualOverride(false);
                door.setHasReader(false);
                door.setPageNum(page);
                DoorAccess.Companion.updateDoor(appContext, door);
                ++pageSlot;
                // The counter restarts after a full page so the next door opens a new page.
                if (pageSlot == PageSize.PAGE_8.getSize()) {
                    ++page;
                    pageSlot = 0;
                }
            }
            previousSlot = deviceIndex;
        }
        return false;
    }

    /**
     * Opens a remote session through the server and returns 1 on success, a ConnectionError code
     * on a known refusal, or 0. A failed handshake reports NO_FREE_SESSIONS when waitForReply saw
     * that notice. On result 1 the transport byte at 14 selects UDP or UDP-forward mode, byte 15
     * becomes sessionId and bytes 16 to 31 the session key used from then on. An unknown refusal
     * code stops the controller.
     */
    private int handleRemoteSession(Context context) {
        if (stopped || panel == null) {
            return 0;
        }
        int requestId = nextSequence();
        if (!sendInitialHandshake(context, requestId)) {
            if (lastResult == PanelErrorCode.NO_FREE_SESSIONS.getCode()) {
                return ConnectionError.NO_FREE_SESSIONS.getCode();
            }
            return 0;
        }
        if (response.limit() <= 7) {
            return 0;
        }
        int payloadLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() < payloadLength - 3) {
            return 0;
        }
        if (response.get(8) == PacketCommand.REMOTE_SESSION.getCode()) {
            if (response.get(9) == SessionMessageType.REMOTE_SESSION.getCode()) {
                if (response.get(13) == 1) {
                    if (response.get(14) == Transport.UDP.getCode()) {
                        connectionMode = ConnectionMode.UNICAST_TO_MYALARM_UDP.getCode();
                    } else if (response.get(14) == Transport.UDP_FORWARD.getCode()) {
                        connectionMode = ConnectionMode.UNICAST_TO_MYALARM_UDP_FORWARD.getCode();
                    }
                    // A transport value not handled above leaves the base mode in place and counts
                    // as failure.
                    if (connectionMode != ConnectionMode.UNICAST_TO_MYALARM_UDP.getCode() && connectionMode != ConnectionMode.UNICAST_TO_MYALARM_UDP_FORWARD.getCode()) {
                        return 0;
                    }
                    sessionId = response.get(15);
                    ByteBuffer sessionKey = ByteBuffer.allocate(16);
                    sessionKey.put(response.get(16));
                    sessionKey.put(response.get(17));
                    sessionKey.put(response.get(18));
                    sessionKey.put(response.get(19));
                    sessionKey.put(response.get(20));
                    sessionKey.put(response.get(21));
                    sessionKey.put(response.get(22));
                    sessionKey.put(response.get(23));
                    sessionKey.put(response.get(24));
                    sessionKey.put(response.get(25));
                    sessionKey.put(response.get(26));
                    sessionKey.put(response.get(27));
                    sessionKey.put(response.get(28));
                    sessionKey.put(response.get(29));
                    sessionKey.put(response.get(30));
                    sessionKey.put(response.get(31));
                    panel.setSessionKey(sessionKey.array());
                    return 1;
                } else if (response.get(13) == ConnectionError.NO_FREE_SESSIONS.getCode()) {
                    return ConnectionError.NO_FREE_SESSIONS.getCode();
                } else if (response.get(13) == ConnectionError.PANEL_QUARANTINED.getCode()) {
                    return ConnectionError.PANEL_QUARANTINED.getCode();
                } else if (response.get(13) == ConnectionError.PANEL_NOT_SEEN_RECENTLY.getCode()) {
                    return ConnectionError.PANEL_NOT_SEEN_RECENTLY.getCode();
                } else if (response.get(13) == ConnectionError.PANEL_SUSPENDED.getCode()) {
                    return ConnectionError.PANEL_SUSPENDED.getCode();
                }
                stopped = true;
            }
        }
        return 0;
    }

    /**
     * Walks panel faults for one filter like loadDoorTroubles, with two changes. Filter 0 sends a
     * QUERY_EXISTS query for a fixed target instead of a next-after query, and firstOnly stops
     * after the first hit, which is how hasPanelTrouble asks a yes-or-no question. For panel,
     * unacknowledged and area faults the description is the text the panel sends from
     * DESCRIPTION_START up to the first zero byte; other filters get a generic label.
     */
    private int loadPanelTroubles(Context context, int flags, boolean firstOnly) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            int target = flags == 0 ? 36 : next;
            QueryMode mode = flags == 0 ? QueryMode.QUERY_EXISTS : QueryMode.QUERY_NEXT;
            ByteBuffer output = packetBuilder.requestFaultInfo(sequence, panel, flags, target, mode.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int payloadLength = (response.get(6) << 8) + response.get(7);
                if (response.limit() < payloadLength - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleDevice(DeviceType.DETY_FAULT.getTypeId());
                        trouble.setTroubleType(flags);
                        if (flags == FaultFilter.FILTER_ON_PANEL.getValue() || flags == FaultFilter.FILTER_ON_NOT_ACKNOWLEDGED.getValue() || flags == FaultFilter.FILTER_ON_AREA.getValue()) {
                            int readable = response.limit();
                            ByteBuffer buffer = ByteBuffer.allocate(readable);
                            for (int index = ConfigIndex.DESCRIPTION_START.getCode(); index < readable; index++) {
                                int value = index & 0xFF;
                                if (response.get(value) == 0) {
                                    break;
                                }
                                buffer.put(response.get(value));
                            }
                            trouble.setTroubleShortDesc(textDecoder.decode(buffer));
                        } else {
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_panel_trouble));
                        }
                        TroubleService.Companion.saveTrouble(context, trouble);
                    }
                    ++count;
                    if (!firstOnly) {
                        next = deviceIndex;
                        continue;
                    }
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Ends a live remote session and stops the controller. It does nothing before a connection
     * (-1), outside a session (0), without a socket, or when already disconnecting. The socket is
     * told to end the session and stop, endingSession is set so sendAndCheck returns right after
     * sending, and the end-session message goes out in the base mode. Afterwards sessionId is 0
     * and stopped is true.
     */
    private void disconnectSession(Context context) {
        if (sessionId == -1) {
            return;
        }
        if (sessionId == 0) {
            return;
        }
        if (socket == null) {
            return;
        }
        if (disconnecting) {
            return;
        }
        connectionMode = ConnectionMode.UNICAST_TO_MYALARM.getCode();
        disconnecting = true;
        // Consumes a request number even though sendEndSession sends with request number 0.
        nextSequence();
        socket.setEndSession(true);
        socket.stop();
        endingSession = true;
        sendEndSession(context);
        sessionId = 0;
        stopped = true;
    }

    /**
     * GSM trouble walk with the same shape as loadDoorTroubles; the description names the GSM
     * device number and the missing, no-service or no-signal status matching the combined filter.
     */
    private int loadGsmTroubles(Context context, int flags) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestGsmInfo(sequence, panel, flags, next, QueryMode.QUERY_NEXT.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int payloadLength = (response.get(6) << 8) + response.get(7);
                if (response.limit() < payloadLength - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleDevice(DeviceType.DETY_GSM.getTypeId());
                        trouble.setTroubleType(flags);
                        if (flags == (EventFilter.FILTER_ON_MISSING.getMask() | EventFilter.FILTER_ON_USED.getMask())) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_gsm) + " " + deviceIndex + " " + context.getString(R.string.status_description_missing));
                        } else if (flags == (EventFilter.FILTER_ON_NO_SERVICE.getMask() | EventFilter.FILTER_ON_USED.getMask())) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_gsm) + " " + deviceIndex + " " + context.getString(R.string.status_description_no_service));
                        } else if (flags == (EventFilter.FILTER_ON_NO_SIGNAL.getMask() | EventFilter.FILTER_ON_USED.getMask())) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_gsm) + " " + deviceIndex + " " + context.getString(R.string.status_description_no_signal));
                        } else {
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_gsm_trouble));
                        }
                        TroubleService.Companion.saveTrouble(context, trouble);
                    }
                    ++count;
                    next = deviceIndex;
                    continue;
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Sends the app-site-parameters request with no payload; fetchSiteParameters parses the reply.
     */
    private boolean requestSiteParameters(Context context, int sequence) {
        if (stopped) return false;
        else return sendPacket(context, PacketCommand.APP_SITE_PARAMETERS.getCode(), SessionMessageType.APP_SITE_PARAMETERS.getCode(), null, sequence, true);
    }

    /**
     * Reads the hardware summary, works out expander, output and device counts, saves a few of
     * them on the site and reports them through sendPanelInfo. Each set input expander bit
     * triggers one extra query, and an expander whose reply has 1 at UNIVERSAL_EXPANDER joins the
     * universal mask. Output count is four per slot up to the highest slot holding an output or
     * universal expander, plus eight: bits for slots 1 and 3 give 12 + 8 = 20 outputs. Returns
     * false on a failed query or a stop.
     */
    private boolean loadPanelHardware(Context context) {
        if (stopped || panel == null) {
            return false;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildStatusQuery(sequence, panel, QueryCommand.QUERY_HARDWARE.getCode(), 1);
        if (!sendRequest(context, output, requestId)) {
            return false;
        }
        if (response.limit() <= 7) {
            return false;
        }
        int payloadLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() < payloadLength - 3) {
            return false;
        }
        if (response.get(8) != PacketCommand.FORWARD_RAS.getCode()) {
            return false;
        }
        if (response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
            return false;
        }
        byte panelMask = response.get(HardwareField.PANEL.getValue() & 0xff);
        byte radioMask = response.get(HardwareField.RADIO.getValue() & 0xff);
        byte serialMask = response.get(HardwareField.SERIAL.getValue() & 0xff);
        byte voiceMask = response.get(HardwareField.VOICE.getValue() & 0xff);
        byte rtcMask = response.get(HardwareField.RTC.getValue() & 0xff);
        byte ethernetMask = response.get(HardwareField.ETHERNET.getValue() & 0xff);
        byte gsmMask = response.get(HardwareField.GSM.getValue() & 0xff);
        // KEYPAD_LOW gives the low byte and KEYPAD_SVX the high byte of a 16-bit keypad mask.
        int keypadMask = response.get(HardwareField.KEYPAD_LOW.getValue() & 0xff) & 0xFF | response.get(HardwareField.KEYPAD_SVX.getValue() & 0xff) << 8;
        byte zoneCount = response.get(HardwareField.ZONE.getValue() & 0xff);
        byte inputExpanderMask = response.get(HardwareField.INPUT_EXPANDER.getValue() & 0xff);
        byte outputExpanderMask = response.get(HardwareField.OUTPUT_EXPANDER.getValue() & 0xff);
        byte powerMask = response.get(HardwareField.POWER.getValue() & 0xff);
        int expanderIndex = HardwareField.MASK_MIN.getValue();
        int mask = HardwareField.MASK_MIN.getValue();
        byte universalMask = 0;
        while (mask < HardwareField.MASK_MAX.getValue()) {
            if (stopped || panel == null) {
                return false;
            }
            if ((mask & inputExpanderMask) != 0) {
                requestId = nextSequence();
                output = packetBuilder.buildStatusQuery(sequence, panel, QueryCommand.QUERY_INPUT_EXPANDER.getCode(), expanderIndex);
                if (!sendRequest(context, output, requestId)) {
                    return false;
                }
                if (response.limit() > HardwareField.UNIVERSAL_EXPANDER.getValue() && response.get(HardwareField.UNIVERSAL_EXPANDER.getValue() & 0xff) == 1) {
                    universalMask = (byte) (mask | universalMask);
                }
            }
            // Shifts the test bit one place per pass while expanderIndex tracks the matching
            // expander number.
            mask = (short) (mask << 1);
            expanderIndex++;
        }
        int outputCapacity = 0;
        short bit = 1;
        // Slot n tests bit n-1; a later slot overwrites the capacity, so the highest set slot
        // wins.
        for (int slot = 1; slot < 9; slot++) {
            if ((bit & outputExpanderMask) != 0) {
                outputCapacity = slot * 4;
            }
            if ((bit & universalMask) != 0) {
                outputCapacity = slot * 4;
            }
            bit <<= 1;
        }
        int outputCount = outputCapacity + 8;
        int voiceCount = 0;
        int powerCount = 0;
        int rtcCount = 0;
        int outputExpanderCount = 0;
        int gsmCount = 0;
        int inputExpanderCount = 0;
        int ethernetCount = 0;
        // Counts set bits in each mask over the same bit range as the expander walk.
        for (int counterMask = HardwareField.MASK_MIN.getValue(); counterMask < HardwareField.MASK_MAX.getValue(); counterMask <<= 1) {
            if ((counterMask & voiceMask) != 0) {
                voiceCount++;
            }
            if ((counterMask & rtcMask) != 0) {
                rtcCount++;
            }
            if ((counterMask & ethernetMask) != 0) {
                ethernetCount++;
            }
            if ((counterMask & gsmMask) != 0) {
                gsmCount++;
            }
            if ((counterMask & inputExpanderMask) != 0) {
                inputExpanderCount++;
            }
            if ((counterMask & outputExpanderMask) != 0) {
                outputExpanderCount++;
            }
            if ((counterMask & powerMask) != 0) {
                powerCount++;
            }
        }
        int keypadCount = 0;
        for (int keypadBit = HardwareField.MASK_MIN.getValue(); keypadBit < HardwareField.MASK_KEYPAD_MAX.getValue(); keypadBit <<= 1) {
            if ((keypadBit & keypadMask) != 0) {
                keypadCount++;
            }
        }
        int usedAreas = 0;
        // Area and zone counts come from the cached records, so they reflect whatever loadAreas
        // and loadZones last stored.
        for (Area area : panel.getAreas()) {
            if (area.getInUse()) {
                usedAreas++;
            }
        }
        int usedZones = 0;
        for (Zone zone : panel.getZones()) {
            if (zone.getStatus().intValue() != DeviceState.NOT_INSTALLED.getCode() && zone.getStatus().intValue() != DeviceState.NOT_USED.getCode()) {
                usedZones++;
            }
        }
        int doorListSize = DoorAccess.Companion.listDoorsForPage(context, -1, panel.getId()).size();
        int outputListSize = OutputRepository.Companion.listOutputsByPage(context, -1, panel.getId()).size();
        panel.setUniversalExpanderMask(universalMask & 0xff);
        panel.setOutputExpanderMask(outputExpanderMask & 0xff);
        panel.setOutputCount(outputCount & 0xff);
        panel.setZoneCount(zoneCount & 0xff);
        panel.setPowerSupplyMask(powerMask & 0xff);
        SiteRepository.Companion.saveSite(context, panel);
        // The panel-info packet goes out in history mode, then the controller returns to
        // UDP-forward mode for later FORWARD_RAS traffic.
        connectionMode = ConnectionMode.UNICAST_TO_MYALARM_UDP_HISTORY.getCode();
        sendPanelInfo(context, zoneCount, panelMask, radioMask, serialMask, (byte) inputExpanderCount, (byte) voiceCount,
                (byte) outputExpanderCount, (byte) powerCount, (byte) rtcCount, (byte) ethernetCount, (byte) keypadCount,
                universalMask, outputCount, (byte) gsmCount, (byte) usedAreas, (byte) usedZones, (byte) outputListSize,
                (byte) doorListSize);
        connectionMode = ConnectionMode.UNICAST_TO_MYALARM_UDP_FORWARD.getCode();
        return true;
    }

    /**
     * Sends a HISTORY request for up to count records newer than recordId; the ten-byte payload is
     * the command, the count and the 64-bit id big-endian. The reply stays in response for
     * saveHistoryReply.
     */
    private boolean requestNewerHistory(Context context, int count, long recordId, int sequence) {
        if (stopped || panel == null) {
            return false;
        }
        byte[] payload = new byte[]{
                (byte) HistoryCommand.NEWER_THAN_ID.getValue(),
                (byte) count,
                (byte) (recordId >> 56),
                (byte) (recordId >> 48),
                (byte) (recordId >> 40),
                (byte) (recordId >> 32),
                (byte) (recordId >> 24),
                (byte) (recordId >> 16),
                (byte) (recordId >> 8),
                (byte) (recordId)
        };
        ByteBuffer dataHistory = ByteBuffer.allocate(10);
        dataHistory.put(payload);
        return sendPacket(context, PacketCommand.HISTORY.getCode(), SessionMessageType.HISTORY.getCode(), dataHistory, sequence, true);
    }

    /**
     * Zone expander trouble walk with the same shape as loadDoorTroubles, naming the expander
     * number with missing or tamper.
     */
    private int loadZoneExpanderTroubles(Context context, int flags) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestZoneXInfo(sequence, panel, flags, next, QueryMode.QUERY_NEXT.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int payloadLength = (response.get(6) << 8) + response.get(7);
                if (response.limit() < payloadLength - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleDevice(DeviceType.DETY_ZONEX.getTypeId());
                        trouble.setTroubleType(flags);
                        if (flags == ZoneExpanderFilter.FILTER_ON_MISSING.getMask()) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_zone_expander) + " " + deviceIndex + " " + context.getString(R.string.status_description_missing));
                        } else if (flags == ZoneExpanderFilter.FILTER_ON_TAMPER.getMask()) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_zone_expander) + " " + deviceIndex + " " + context.getString(R.string.status_description_tamper));
                        } else {
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_input_expander_trouble));
                        }
                        TroubleService.Companion.saveTrouble(context, trouble);
                    }
                    ++count;
                    next = deviceIndex;
                    continue;
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Same as requestNewerHistory but for records older than recordId.
     */
    private boolean requestOlderHistory(Context context, int count, long recordId, int sequence) {
        if (stopped || panel == null) {
            return false;
        }
        byte[] payload = new byte[]{
                (byte) HistoryCommand.OLDER_THAN_ID.getValue(),
                (byte) count,
                (byte) (recordId >> 56),
                (byte) (recordId >> 48),
                (byte) (recordId >> 40),
                (byte) (recordId >> 32),
                (byte) (recordId >> 24),
                (byte) (recordId >> 16),
                (byte) (recordId >> 8),
                (byte) (recordId)
        };
        ByteBuffer dataHistory = ByteBuffer.allocate(10);
        dataHistory.put(payload);
        return sendPacket(context, PacketCommand.HISTORY.getCode(), SessionMessageType.HISTORY.getCode(), dataHistory, sequence, true);
    }

    /**
     * Two-byte HISTORY request for the latest count records, used by syncHistory while nothing is
     * cached.
     */
    private boolean requestLatestHistory(Context context, int count, int sequence) {
        if (stopped || panel == null) {
            return false;
        }
        byte[] payload = new byte[]{
                (byte) HistoryCommand.GET_LATEST.getValue(),
                (byte) count
        };
        ByteBuffer dataHistory = ByteBuffer.allocate(2);
        dataHistory.put(payload);
        return sendPacket(context, PacketCommand.HISTORY.getCode(), SessionMessageType.HISTORY.getCode(), dataHistory, sequence, true);
    }

    /**
     * Keypad trouble walk with the same shape as loadDoorTroubles, but each hit first refreshes
     * the keypad's name with syncKeypadEntry, one extra exchange, so the description can use it.
     * Keypads are stored 0-based, so panel keypad n is looked up as n-1.
     */
    private int loadKeypadTroubles(Context context, int flags) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestCodepadInfo(sequence, panel, flags, next, QueryMode.QUERY_NEXT.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int payloadLength = (response.get(6) << 8) + response.get(7);
                if (response.limit() < payloadLength - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleDevice(DeviceType.DETY_CODEPAD.getTypeId());
                        trouble.setTroubleType(flags);
                        int keypadSlot = deviceIndex - 1;
                        syncKeypadEntry(context, keypadSlot);
                        Keypad keypad = KeypadService.Companion.findKeypad(context, keypadSlot & 0xFF, panel.getId());
                        String label;
                        if (keypad != null) {
                            label = keypad.getKeypadName();
                        } else {
                            label = "Keypad " + deviceIndex + " name";
                        }
                        if (flags == DeviceFilter.FILTER_ON_MISSING.getMask()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_missing));
                        } else if (flags == DeviceFilter.FILTER_ON_TAMPER.getMask()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_tamper));
                        } else if (flags == DeviceFilter.FILTER_ON_QUARANTINE.getMask()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_quarantined));
                        } else if (flags == DeviceFilter.FILTER_ON_TEMPERATURE_ALARM_HI.getMask()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_temperature_alarm_hi));
                        } else if (flags == DeviceFilter.FILTER_ON_TEMPERATURE_ALARM_LO.getMask()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_temperature_alarm_lo));
                        } else {
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_keypad_trouble));
                        }
                        TroubleService.Companion.saveTrouble(context, trouble);
                    }
                    ++count;
                    next = deviceIndex;
                    continue;
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Sends a 19-byte PANEL_INFO packet with request number 0; sendPacket gives it session 0 and
     * does not wait for a reply.
     */
    private void sendPanelInfo(Context context, byte zoneCount, byte panelMask, byte radioMask, byte serialMask,
            byte inputExpanderCount, byte voiceCount, byte outputExpanderCount, byte powerCount, byte rtcCount,
            byte ethernetCount, byte keypadCount, byte universalMask, int outputCount, byte gsmCount, byte usedAreas,
            byte usedZones, byte outputListSize, byte doorListSize) {
        if (stopped || panel == null) {
            return;
        }
        byte[] infoData = new byte[19];
        ByteBuffer infoBuffer = ByteBuffer.allocate(19);
        infoBuffer.put(infoData);
        sendPacket(context, PacketCommand.PANEL_INFO.getCode(), SessionMessageType.PANEL_INFO.getCode(), infoBuffer, 0, true);
    }

    /**
     * Fetches text field 0 of output index and stores it as the output name, saving even when
     * unchanged.
     */
    private boolean syncOutputName(Context context, int index) {
        if (stopped || panel == null) {
            return false;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildTextQuery(sequence, panel, EventSource.OUTPUT.getCode(), index & 0xffff, 0);
        if (!sendRequest(context, output, requestId)) {
            return false;
        }
        Output point = panel.getOutputs().get(0xff & index);
        String decoded = textDecoder.decode(response);
        if (!point.getOutputName().equals(decoded)) {
            point.setOutputName(decoded);
        }
        OutputRepository.Companion.updateOutput(context, point);
        return true;
    }

    /**
     * Reads output index+1's status: offset 20 holds eight flag bits and offset 21 a value where 0
     * means the output is not used. The state follows a fixed precedence: not used, then
     * connection trouble, then the output image bit for ON, otherwise OFF. The record is saved
     * each time.
     */
    private void syncOutputStatus(Context context, int index) {
        if (stopped || panel == null) {
            return;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildStatusQuery(sequence, panel, QueryCommand.QUERY_OUTPUT.getCode(), index + 1);
        if (!sendRequest(context, output, requestId)) {
            return;
        }
        if (response.limit() <= 7) {
            return;
        }
        int payloadLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() >= payloadLength - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode()) {
            if (response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                Output point = panel.getOutputs().get(0xff & index);
                byte statusFlags = response.get(20);
                byte statusValue = response.get(21);
                point.setConnectionOk((statusFlags & 128) != 0);
                point.setTriggered((statusFlags & 64) != 0);
                point.setConnectionTrouble((statusFlags & 32) != 0);
                point.setOverCurrent((statusFlags & 16) != 0);
                point.setInOverload((statusFlags & 8) != 0);
                point.setOutputImage((statusFlags & 4) != 0);
                point.setMissing((statusFlags & 2) != 0);
                point.setHorn((statusFlags & 1) != 0);
                if (statusValue == 0) {
                    point.setOutputState(PointState.NOT_USED.getValue());
                } else if (point.getConnectionTrouble()) {
                    point.setOutputState(PointState.TROUBLE.getValue());
                } else if (point.getOutputImage()) {
                    point.setOutputState(PointState.ON.getValue());
                } else {
                    point.setOutputState(PointState.OFF.getValue());
                }
                OutputRepository.Companion.updateOutput(context, point);
            }
        }
    }

    /**
     * Output trouble walk with the same shape as loadDoorTroubles; the description is the stored
     * output name or a placeholder plus the missing, connection-trouble or overcurrent text.
     */
    private int loadOutputTroubles(Context context, int flags) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestOutputInfo(sequence, panel, flags, next, QueryMode.QUERY_NEXT.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int payloadLength = (response.get(6) << 8) + response.get(7);
                if (response.limit() < payloadLength - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleDevice(DeviceType.DETY_OUTPUT.getTypeId());
                        trouble.setTroubleType(flags);
                        Output point = OutputRepository.Companion.findOutputByOutputId(context, deviceIndex, panel.getId());
                        String label;
                        if (point != null) {
                            label = point.getOutputName();
                        } else {
                            label = "Output " + deviceIndex + " name";
                        }
                        if (flags == OutputFilter.FILTER_ON_MISSING.getValue()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_missing));
                        } else if (flags == OutputFilter.FILTER_ON_CONNECTION_TROUBLE.getValue()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_connection_trouble));
                        } else if (flags == OutputFilter.FILTER_ON_OVERCURRENT.getValue()) {
                            trouble.setTroubleShortDesc(label + " " + context.getString(R.string.status_description_overcurrent));
                        } else {
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_output_trouble));
                        }
                        TroubleService.Companion.saveTrouble(context, trouble);
                    }
                    ++count;
                    next = deviceIndex;
                    continue;
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Output expander trouble walk with the same shape as loadDoorTroubles, naming the expander
     * number with missing or tamper.
     */
    private int loadOutputExpanderTroubles(Context context, int flags) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestOutputExpanderInfo(sequence, panel, flags, next, QueryMode.QUERY_NEXT.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int payloadLength = (response.get(6) << 8) + response.get(7);
                if (response.limit() < payloadLength - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleDevice(DeviceType.DETY_OUTPUTX.getTypeId());
                        trouble.setTroubleType(flags);
                        if (flags == OutputExpanderFilter.FILTER_ON_MISSING.getValue()) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_output_expander) + " " + deviceIndex + " " + context.getString(R.string.status_description_missing));
                        } else if (flags == OutputExpanderFilter.FILTER_ON_TAMPER.getValue()) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_output_expander) + " " + deviceIndex + " " + context.getString(R.string.status_description_tamper));
                        } else {
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_output_expander_trouble));
                        }
                        TroubleService.Companion.saveTrouble(context, trouble);
                    }
                    ++count;
                    next = deviceIndex;
                    continue;
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Rebuilds output usage and paging like loadDoors: all outputs start unused on page 0, each
     * output found is marked in use with its fault flags cleared and connection OK and gets the
     * current page, and gaps are cleared. The query combines the used and quick-select filters.
     * Returns true at the end of the list and false when the controller stops or output 255 is
     * reported.
     */
    private boolean loadOutputs(Activity activity, ProgressBar progressBar) {
        if (stopped || panel == null) {
            return false;
        }
        Context appContext = activity.getApplicationContext();
        for (int slot = 0; slot < SystemLimit.OUTPUT_MAX.getLimit(); slot++) {
            Output point = panel.getOutputs().get(0xff & slot);
            point.setInUse(false);
            point.setPageNum(0);
            OutputRepository.Companion.updateOutput(appContext, point);
        }
        int previousSlot = 0;
        int page = 1;
        int pageSlot = 0;
        while (previousSlot != 255) {
            if (stopped || panel == null) {
                return false;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestOutputInfo(sequence, panel, OutputFilter.FILTER_ON_USED.getValue() | OutputFilter.FILTER_ON_QUICK_SELECT.getValue(), previousSlot, QueryMode.QUERY_NEXT.getValue());
            if (!sendRequest(appContext, output, requestId)) {
                continue;
            }
            if (progressBar != null) {
                activity.runOnUiThread(() -> incrementBarForOutputs(progressBar));
            }
            if (response.limit() <= 7) {
                continue;
            }
            int payloadLength = (response.get(6) << 8) + response.get(7);
            if (response.limit() < payloadLength - 3) {
                continue;
            }
            if (response.get(8) != PacketCommand.FORWARD_RAS.getCode()) {
                continue;
            }
            if (response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                continue;
            }
            int deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode()) & 0xFF;
            if (deviceIndex == previousSlot || deviceIndex == 0) {
                if (progressBar != null) {
                    activity.runOnUiThread(() -> setBarOutputsDone(progressBar));
                }
                return true;
            }
            ++previousSlot;
            if (previousSlot != deviceIndex) {
                while (previousSlot < deviceIndex) {
                    Output point = panel.getOutputs().get((previousSlot - 1) & 0xff);
                    point.setInUse(false);
                    point.setPageNum(0);
                    OutputRepository.Companion.updateOutput(appContext, point);
                    previousSlot++;
                }
            }
            if (deviceIndex - 1 < SystemLimit.OUTPUT_MAX.getLimit()) {
                Output point = panel.getOutputs().get((deviceIndex - 1) & 0xff);
                point.setInUse(true);
                point.setOverCurrent(false);
                point.setConnectionTrouble(false);
                point.setTriggered(false);
                point.setConnectionOk(true);
                point.setPageNum(page);
                OutputRepository.Companion.updateOutput(appContext, point);
                ++pageSlot;
                if (pageSlot == PageSize.PAGE_8.getSize()) {
                    ++page;
                    pageSlot = 0;
                }
            }
            previousSlot = deviceIndex;
        }
        return false;
    }

    /**
     * Power-related trouble walk with the same shape as loadDoorTroubles. For the five named
     * filters the device type and name come from the site's universal expander, output expander
     * and power supply masks: reported index n matches bit n-1, and where several masks share that
     * bit the later check wins, so a power supply beats an output expander, which beats a
     * universal expander. Any other filter is recorded as a generic trouble on the power supply
     * type. A trouble whose index matches no mask is counted but not saved.
     */
    private int loadPowerSupplyTroubles(Context context, int flags) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestPowerSupplyInfo(sequence, panel, flags, next, QueryMode.QUERY_NEXT.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int payloadLength = (response.get(6) << 8) + response.get(7);
                if (response.limit() < payloadLength - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleType(flags);
                        if (flags != PowerSupplyFilter.FILTER_ON_TAMPER.getValue() && flags != PowerSupplyFilter.FILTER_ON_BATTERY_MISSING.getValue()
                                && flags != PowerSupplyFilter.FILTER_ON_MISSING.getValue() && flags != PowerSupplyFilter.FILTER_ON_AC_FAIL.getValue()
                                && flags != PowerSupplyFilter.FILTER_ON_LOW_BATTERY.getValue()) {
                            trouble.setTroubleDevice(DeviceType.DETY_PSUPPLY.getTypeId());
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_panel_trouble));
                        } else {
                            // the device index is resolved against the expander and power supply bitmasks
                            int bit = 1;
                            int slot = 1;
                            for (int i = 1; i < 32; i++) {
                                // i and slot both run from 1 to 31, with bit equal to 1 shifted
                                // left by slot-1.
                                if ((panel.getUniversalExpanderMask().intValue() & bit) != 0 && deviceIndex == slot) {
                                    trouble.setTroubleDevice(DeviceType.DETY_UNIX.getTypeId());
                                    trouble.setTroubleShortDesc(context.getString(R.string.device_description_universal_expander));
                                }
                                if ((panel.getOutputExpanderMask().intValue() & bit) != 0 && deviceIndex == slot) {
                                    trouble.setTroubleDevice(DeviceType.DETY_OUTPUTX.getTypeId());
                                    trouble.setTroubleShortDesc(context.getString(R.string.device_description_output_expander));
                                }
                                if ((panel.getPowerSupplyMask().intValue() & bit) != 0 && deviceIndex == slot) {
                                    trouble.setTroubleDevice(DeviceType.DETY_PSUPPLY.getTypeId());
                                    trouble.setTroubleShortDesc(context.getString(R.string.device_description_power_supply));
                                }
                                slot++;
                                bit <<= 1;
                            }
                            if (flags == PowerSupplyFilter.FILTER_ON_TAMPER.getValue()) {
                                trouble.setTroubleShortDesc(trouble.getTroubleShortDesc() + " " + deviceIndex + " " + context.getString(R.string.status_description_tamper));
                            } else if (flags == PowerSupplyFilter.FILTER_ON_BATTERY_MISSING.getValue()) {
                                trouble.setTroubleShortDesc(trouble.getTroubleShortDesc() + " " + deviceIndex + " " + context.getString(R.string.status_description_battery_missing));
                            } else if (flags == PowerSupplyFilter.FILTER_ON_MISSING.getValue()) {
                                trouble.setTroubleShortDesc(trouble.getTroubleShortDesc() + " " + deviceIndex + " " + context.getString(R.string.status_description_missing));
                            } else if (flags == PowerSupplyFilter.FILTER_ON_AC_FAIL.getValue()) {
                                trouble.setTroubleShortDesc(trouble.getTroubleShortDesc() + " " + deviceIndex + " " + context.getString(R.string.status_description_ac_fail));
                            } else if (flags == PowerSupplyFilter.FILTER_ON_LOW_BATTERY.getValue()) {
                                trouble.setTroubleShortDesc(trouble.getTroubleShortDesc() + " " + deviceIndex + " " + context.getString(R.string.status_description_low_battery));
                            }
                        }
                        if (trouble.getTroubleDevice() != null) {
                            TroubleService.Companion.saveTrouble(context, trouble);
                        }
                    }
                    ++count;
                    next = deviceIndex;
                    continue;
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Decodes one history record starting at offset.getOffset() and advances the offset to the
     * next. Relative to the offset, bytes 15 to 22 hold a 64-bit id, 23 and 24 a group number, 25
     * to 28 a timestamp, 29 a category, 30 and 31 the message length, and the message starts at
     * 32, all big-endian. An existing record with the same id is reused and updated. Returns null,
     * with the offset unchanged, when the buffer is too short.
     */
    private LogRecord parseHistoryRecord(Context context, SimpleDateFormat dateFormat, ByteBuffer response, ParseOffset offset) {
        if (response.limit() < offset.getOffset() + 32) {
            return null;
        }
        long id = ((((((((long) (response.get(offset.getOffset() + 15) & 0xff) << 8) + (response.get(offset.getOffset() + 16) & 0xff) << 8)
                + (response.get(offset.getOffset() + 17) & 0xff) << 8) + (response.get(offset.getOffset() + 18) & 0xff) << 8)
                + (response.get(offset.getOffset() + 19) & 0xff) << 8) + (response.get(offset.getOffset() + 20) & 0xff) << 8)
                + (response.get(offset.getOffset() + 21) & 0xff) << 8) + (response.get(offset.getOffset() + 22) & 0xff);
        int group = ((response.get(offset.getOffset() + 23) & 0xff) << 8) + (response.get(offset.getOffset() + 24) & 0xff);
        // panel timestamps count seconds from 2000-01-01 UTC
        long unixTime = ((((long) (response.get(offset.getOffset() + 25) & 0xff) << 8) + (response.get(offset.getOffset() + 26) & 0xff) << 8)
                + (response.get(offset.getOffset() + 27) & 0xff) << 8) + (response.get(offset.getOffset() + 28) & 0xff) + 946684800L;
        // Adding the fixed offset gives Unix seconds, multiplied by 1000 for Date; the format's
        // time zone, UTC in saveHistoryReply, decides the text.
        String date = dateFormat.format(new Date(unixTime * 1000L));
        byte category = response.get(offset.getOffset() + 29);
        int messageLength = ((response.get(offset.getOffset() + 30) & 0xff) << 8) + (response.get(offset.getOffset() + 31) & 0xff);
        ByteBuffer messageBuffer = ByteBuffer.allocate(messageLength);
        if (response.limit() < offset.getOffset() + 32 + messageLength) {
            return null;
        }
        int index = offset.getOffset() + 32;
        boolean done = false;
        while (!done) {
            if (index != response.limit() && index < offset.getOffset() + 32 + messageLength) {
                messageBuffer.put((byte) (response.get(index) & 0xff));
                ++index;
                continue;
            }
            done = true;
        }
        String byteMessage;
        // Both branches decode UTF-8; StandardCharsets is used only from API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            byteMessage = new String(messageBuffer.array(), Charset.forName("UTF-8"));
        } else {
            byteMessage = new String(messageBuffer.array(), StandardCharsets.UTF_8);
        }
        // With offset 0 and a 10-byte message the offset becomes 28, so the next record's id is
        // read at bytes 43 to 50.
        offset.setOffset(offset.getOffset() + messageLength + 18);
        LogRecord record = LogRecordService.Companion.getLogRecord(context, id);
        if (record == null) {
            record = new LogRecord();
            record.setId(id);
            record.setSiteID(panel.getId());
        }
        record.setOriginSequence(group);
        record.setOriginDesc(byteMessage);
        record.setEventTime(date);
        record.setSection(categoryLabel(context, category));
        record.setCategory((int) category);
        // Appended to the in-memory list even when the record was already cached.
        panel.getLogRecords().add(record);
        return record;
    }

    /**
     * Sends step one of registration. The 16-byte header holds two 1 bytes, the serial number and
     * the site code each packed two decimal digits per byte and right-aligned into four bytes,
     * then the lengths of the OS version, model and codename strings as big-endian 16-bit values.
     * buildDeviceInfo's three strings follow. Before sending, the site is marked unregistered and
     * given a fresh 16-byte device key array.
     */
    private boolean requestRegistration(Context context, String siteCode, int sequence) {
        if (stopped) return false;
        if (panel == null) return false;
        int serial1;
        int serial2;
        int serial3;
        int serial4;
        label:
        {
            if (panel.getSerialNumber().length() > 0) {
                byte digit1 = (byte) (panel.getSerialNumber().charAt(0) - '0');
                if (panel.getSerialNumber().length() > 1) {
                    serial1 = (digit1 << 4) + (byte) (panel.getSerialNumber().charAt(1) - '0');
                    if (panel.getSerialNumber().length() > 2) {
                        byte digit2 = (byte) (panel.getSerialNumber().charAt(2) - '0');
                        if (panel.getSerialNumber().length() > 3) {
                            serial2 = (digit2 << 4) + (byte) (panel.getSerialNumber().charAt(3) - '0');
                            if (panel.getSerialNumber().length() > 4) {
                                byte digit3 = (byte) (panel.getSerialNumber().charAt(4) - '0');
                                if (panel.getSerialNumber().length() > 5) {
                                    serial3 = (digit3 << 4) + (byte) (panel.getSerialNumber().charAt(5) - '0');
                                    if (panel.getSerialNumber().length() > 6) {
                                        byte digit4 = (byte) (panel.getSerialNumber().charAt(6) - '0');
                                        if (panel.getSerialNumber().length() > 7) {
                                            serial4 = (digit4 << 4) + (byte) (panel.getSerialNumber().charAt(7) - '0');
                                            break label;
                                        }
                                    }
                                    serial4 = serial3;
                                    serial3 = serial2;
                                    serial2 = serial1;
                                    serial1 = 0;
                                    break label;
                                }
                            }
                            serial3 = serial1;
                            serial4 = serial2;
                            serial1 = 0;
                            serial2 = 0;
                            break label;
                        }
                    }
                    serial4 = serial1;
                    serial1 = 0;
                    serial2 = 0;
                    serial3 = 0;
                    break label;
                }
            }
            serial1 = 0;
            serial2 = 0;
            serial3 = 0;
            serial4 = 0;
        }
        int code1;
        int code2;
        int code3;
        int code4;
        // The site code packs like the serial: "1234" gives 0x00, 0x00, 0x12, 0x34 and "12" gives
        // 0x00, 0x00, 0x00, 0x12.
        code:
        {
            if (siteCode.length() > 0) {
                byte codeDigit1 = (byte) (siteCode.charAt(0) - '0');
                if (siteCode.length() > 1) {
                    code1 = (codeDigit1 << 4) + (byte) (siteCode.charAt(1) - '0');
                    if (siteCode.length() > 2) {
                        byte codeDigit2 = (byte) (siteCode.charAt(2) - '0');
                        if (siteCode.length() > 3) {
                            code2 = (codeDigit2 << 4) + (byte) (siteCode.charAt(3) - '0');
                            if (siteCode.length() > 4) {
                                byte codeDigit3 = (byte) (siteCode.charAt(4) - '0');
                                if (siteCode.length() > 5) {
                                    code3 = (codeDigit3 << 4) + (byte) (siteCode.charAt(5) - '0');
                                    if (siteCode.length() > 6) {
                                        byte codeDigit4 = (byte) (siteCode.charAt(6) - '0');
                                        if (siteCode.length() > 7) {
                                            code4 = (codeDigit4 << 4) + (byte) (siteCode.charAt(7) - '0');
                                            break code;
                                        }
                                    }
                                    code4 = code3;
                                    code3 = code2;
                                    code2 = code1;
                                    code1 = 0;
                                    break code;
                                }
                            }
                            code3 = code1;
                            code4 = code2;
                        } else {
                            code4 = code1;
                            code3 = 0;
                        }
                    } else {
                        code4 = code1;
                        code3 = 0;
                    }
                } else {
                    code4 = 0;
                    code3 = 0;
                }
            } else {
                code4 = 0;
                code3 = 0;
            }
            code1 = 0;
            code2 = 0;
        }
        // These are character counts of the same strings buildDeviceInfo encodes.
        int modelLength = getDeviceModel().length();
        int codenameLength = Build.VERSION.CODENAME.length();
        int osVersionLength = getOsVersionString().length();
        byte[] bytes = new byte[16];
        bytes[0] = (byte) 1;
        bytes[1] = (byte) 1;
        bytes[2] = (byte) serial1;
        bytes[3] = (byte) serial2;
        bytes[4] = (byte) serial3;
        bytes[5] = (byte) serial4;
        bytes[6] = (byte) code1;
        bytes[7] = (byte) code2;
        bytes[8] = (byte) code3;
        bytes[9] = (byte) code4;
        bytes[10] = (byte) (osVersionLength >>> 8);
        bytes[11] = (byte) (osVersionLength);
        bytes[12] = (byte) (modelLength >>> 8);
        bytes[13] = (byte) (modelLength);
        bytes[14] = (byte) (codenameLength >>> 8);
        bytes[15] = (byte) (codenameLength);
        ByteBuffer infoBuffer = buildDeviceInfo();
        ByteBuffer handshakeBuffer = ByteBuffer.allocate(infoBuffer.limit() + 16);
        handshakeBuffer.put(bytes);
        handshakeBuffer.put(infoBuffer.array());
        panel.setDeviceIndex(RegistrationStatus.NOT_REGISTERED.getCode());
        panel.setDeviceKey(new byte[16]);
        return sendPacket(context, PacketCommand.REGISTER_MOBILE.getCode(), SessionMessageType.REGISTER_MOBILE.getCode(), handshakeBuffer, sequence, true);
    }

    /**
     * Reads the firmware version and stores it both as a number and as display text: major 2,
     * minor 26 and release 0 give 22600 and "2.26.00". The reply must be at least 38 bytes long.
     */
    private boolean fetchPanelVersion(Context context) {
        if (stopped || panel == null) {
            return false;
        }
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildVersionQuery(sequence, panel);
        if (!sendRequest(context, output, requestId)) {
            return false;
        }
        if (response.limit() < 38) {
            return false;
        }
        String version = String.format(Locale.US, "%d%02d%02d", response.get(FirmwareVersionField.RevisionMajor.getValue()), response.get(FirmwareVersionField.RevisionMinor.getValue()), response.get(FirmwareVersionField.RevisionRelease.getValue()));
        panel.setFirmwareVersion(Integer.parseInt(version));
        String summary = String.format(Locale.US, "%d.%02d.%02d", response.get(FirmwareVersionField.RevisionMajor.getValue()), response.get(FirmwareVersionField.RevisionMinor.getValue()), response.get(FirmwareVersionField.RevisionRelease.getValue()));
        panel.setFirmwareVersionDisplay(summary);
        return true;
    }

    /**
     * Sends step two of registration, echoing the device key from step one. The 23-byte payload
     * holds 3 and 1, the packed serial right-aligned as in requestRegistration, a checksum byte
     * and the 16 key bytes. The checksum is the key bytes summed into a byte, so only the low
     * eight bits remain: key bytes 1 to 16 sum to 136, sent as 0x88.
     */
    private boolean confirmRegistration(Context context, ByteBuffer deviceKey, int sequence) {
        if (stopped) {
            return false;
        }

        if (panel == null) {
            return false;
        }

        int serial1;
        int serial2;
        int serial3;
        int serial4;
        label:
        {
            if (panel.getSerialNumber().length() > 0) {
                byte digit1 = (byte) (panel.getSerialNumber().charAt(0) - '0');
                if (panel.getSerialNumber().length() > 1) {
                    serial1 = (digit1 << 4) + (byte) (panel.getSerialNumber().charAt(1) - '0');
                    if (panel.getSerialNumber().length() > 2) {
                        byte digit2 = (byte) (panel.getSerialNumber().charAt(2) - '0');
                        if (panel.getSerialNumber().length() > 3) {
                            serial2 = (digit2 << 4) + (byte) (panel.getSerialNumber().charAt(3) - '0');
                            if (panel.getSerialNumber().length() > 4) {
                                byte digit3 = (byte) (panel.getSerialNumber().charAt(4) - '0');
                                if (panel.getSerialNumber().length() > 5) {
                                    serial3 = (digit3 << 4) + (byte) (panel.getSerialNumber().charAt(5) - '0');
                                    if (panel.getSerialNumber().length() > 6) {
                                        byte digit4 = (byte) (panel.getSerialNumber().charAt(6) - '0');
                                        if (panel.getSerialNumber().length() > 7) {
                                            serial4 = (digit4 << 4) + (byte) (panel.getSerialNumber().charAt(7) - '0');
                                            break label;
                                        }
                                    }
                                    serial4 = serial3;
                                    serial3 = serial2;
                                    serial2 = serial1;
                                    serial1 = 0;
                                    break label;
                                }
                            }
                            serial3 = serial1;
                            serial4 = serial2;
                            serial1 = 0;
                            serial2 = 0;
                            break label;
                        }
                    }
                    serial4 = serial1;
                    serial1 = 0;
                    serial2 = 0;
                } else {
                    serial1 = 0;
                    serial2 = 0;
                    serial4 = 0;
                }
            } else {
                serial1 = 0;
                serial2 = 0;
                serial4 = 0;
            }
            serial3 = 0;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(23);
        byteBuffer.put((byte) 3);
        byteBuffer.put((byte) 1);
        byteBuffer.put((byte) serial1);
        byteBuffer.put((byte) serial2);
        byteBuffer.put((byte) serial3);
        byteBuffer.put((byte) serial4);

        byte keySum = 0;
        for (int i = 0; i < 16; i++) {
            keySum += deviceKey.get(i) % 256;
        }
        byteBuffer.put((byte) (keySum % 256));
        byteBuffer.put(deviceKey.array());
        return sendPacket(context, PacketCommand.REGISTER_MOBILE.getCode(), SessionMessageType.REGISTER_MOBILE.getCode(), byteBuffer, sequence, true);
    }

    /**
     * Runs every trouble walk in a fixed order, zones first and RF bus receivers last, adding up
     * the troubles found. Each step is skipped once stopped is set, so a stop partway returns the
     * count gathered so far.
     */
    private int loadAllTroubles(Context context) {
        if (stopped || panel == null) {
            return 0;
        }
        int total = loadZoneTroubles(context, ZoneFilter.FILTER_ON_MISSING.getValue());
        if (!stopped)
            total += loadZoneTroubles(context, ZoneFilter.FILTER_ON_TAMPER.getValue());
        if (!stopped)
            total += loadZoneTroubles(context, ZoneFilter.FILTER_ON_SENSOR_WATCH.getValue());
        if (!stopped)
            total += loadZoneTroubles(context, ZoneFilter.FILTER_ON_BYPASSED.getValue());
        if (!stopped)
            total += loadZoneTroubles(context, ZoneFilter.FILTER_ON_LOW_BATTERY.getValue());
        if (!stopped)
            total += loadPanelTroubles(context, FaultFilter.FILTER_ON_PANEL.getValue(), false);
        if (!stopped)
            total += loadOutputTroubles(context, OutputFilter.FILTER_ON_MISSING.getValue());
        if (!stopped)
            total += loadOutputTroubles(context, OutputFilter.FILTER_ON_CONNECTION_TROUBLE.getValue());
        if (!stopped)
            total += loadOutputTroubles(context, OutputFilter.FILTER_ON_OVERCURRENT.getValue());
        if (!stopped)
            total += loadZoneExpanderTroubles(context, ZoneExpanderFilter.FILTER_ON_TAMPER.getMask());
        if (!stopped)
            total += loadZoneExpanderTroubles(context, ZoneExpanderFilter.FILTER_ON_MISSING.getMask());
        if (!stopped)
            total += loadOutputExpanderTroubles(context, OutputExpanderFilter.FILTER_ON_TAMPER.getValue());
        if (!stopped)
            total += loadOutputExpanderTroubles(context, OutputExpanderFilter.FILTER_ON_MISSING.getValue());
        if (!stopped)
            total += loadPowerSupplyTroubles(context, PowerSupplyFilter.FILTER_ON_TAMPER.getValue());
        if (!stopped)
            total += loadPowerSupplyTroubles(context, PowerSupplyFilter.FILTER_ON_MISSING.getValue());
        if (!stopped)
            total += loadPowerSupplyTroubles(context, PowerSupplyFilter.FILTER_ON_LOW_BATTERY.getValue());
        if (!stopped)
            total += loadPowerSupplyTroubles(context, PowerSupplyFilter.FILTER_ON_BATTERY_MISSING.getValue());
        if (!stopped)
            total += loadPowerSupplyTroubles(context, PowerSupplyFilter.FILTER_ON_AC_FAIL.getValue());
        if (!stopped) total += loadDoorTroubles(context, DoorFilter.FILTER_ON_MISSING.getValue());
        if (!stopped) total += loadDoorTroubles(context, DoorFilter.FILTER_ON_IN_DOTL.getValue());
        if (!stopped) total += loadDoorTroubles(context, DoorFilter.FILTER_ON_IN_TROUBLE.getValue());
        if (!stopped) total += loadDoorTroubles(context, DoorFilter.FILTER_ON_FORCED.getValue());
        if (!stopped)
            total += loadKeypadTroubles(context, DeviceFilter.FILTER_ON_MISSING.getMask());
        if (!stopped)
            total += loadKeypadTroubles(context, DeviceFilter.FILTER_ON_TAMPER.getMask());
        if (!stopped)
            total += loadKeypadTroubles(context, DeviceFilter.FILTER_ON_QUARANTINE.getMask());
        if (!stopped)
            total += loadKeypadTroubles(context, DeviceFilter.FILTER_ON_TEMPERATURE_ALARM_HI.getMask());
        if (!stopped)
            total += loadKeypadTroubles(context, DeviceFilter.FILTER_ON_TEMPERATURE_ALARM_LO.getMask());
        if (!stopped)
            total += loadRealTimeClockTroubles(context, TroubleFilterFlag.FILTER_ON_TAMPER.getMask());
        if (!stopped)
            total += loadRealTimeClockTroubles(context, TroubleFilterFlag.FILTER_ON_MISSING.getMask());
        if (!stopped)
            total += loadRealTimeClockTroubles(context, TroubleFilterFlag.FILTER_ON_LOW_BATTERY.getMask());
        if (!stopped)
            total += loadRealTimeClockTroubles(context, TroubleFilterFlag.FILTER_ON_BATTERY_MISSING.getMask());
        if (!stopped)
            total += loadRealTimeClockTroubles(context, TroubleFilterFlag.FILTER_ON_CLOCK_TROUBLE.getMask());
        if (!stopped)
            total += loadGsmTroubles(context, EventFilter.FILTER_ON_MISSING.getMask() | EventFilter.FILTER_ON_USED.getMask());
        if (!stopped)
            total += loadGsmTroubles(context, EventFilter.FILTER_ON_NO_SERVICE.getMask() | EventFilter.FILTER_ON_USED.getMask());
        if (!stopped)
            total += loadGsmTroubles(context, EventFilter.FILTER_ON_NO_SIGNAL.getMask() | EventFilter.FILTER_ON_USED.getMask());
        if (!stopped)
            total += loadRfBusTroubles(context, IfobFilterFlag.FILTER_ON_MISSING.getFlag() | IfobFilterFlag.FILTER_ON_USED.getFlag());
        if (!stopped)
            total += loadRfBusTroubles(context, IfobFilterFlag.FILTER_ON_TAMPER.getFlag() | IfobFilterFlag.FILTER_ON_USED.getFlag());
        return !stopped ? total + loadRfBusTroubles(context, IfobFilterFlag.FILTER_ON_JAMMED.getFlag() | IfobFilterFlag.FILTER_ON_USED.getFlag()) : total;
    }

    /**
     * Requests the local group checksum and returns the nine bytes at reply offsets 16 to 24, or
     * null on any failure; checkSiteChanged and checkSiteChangedQuiet compare it with the stored
     * copy.
     */
    private byte[] fetchLocalGroup(Context context) {
        if (stopped) return null;
        if (panel == null) return null;
        int requestId = nextSequence();
        ByteBuffer msg = packetBuilder.buildGroupChecksumQuery(this.sequence, panel, GroupType.LOCAL_GROUP.getCode(), 0, true);

        byte[] result = null;
        if (sendRequest(context, msg, requestId)) {
            if (response.limit() > 7) {
                int len = (response.get(6) << 8) + response.get(7);
                if (response.limit() >= len - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode()) {
                    if (response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                        byte[] data = new byte[9];
                        for (int i = 0; i < 9; i++) {
                            data[i] = response.get(i + 16 & 0xff);
                        }
                        result = data;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Real-time clock trouble walk with the same shape as loadDoorTroubles, naming the clock
     * number with one of five statuses.
     */
    private int loadRealTimeClockTroubles(Context context, int flags) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestRtcInfo(sequence, panel, flags, next, QueryMode.QUERY_NEXT.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int payloadLength = (response.get(6) << 8) + response.get(7);
                if (response.limit() < payloadLength - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleDevice(DeviceType.DETY_RTC.getTypeId());
                        trouble.setTroubleType(flags);
                        if (flags == TroubleFilterFlag.FILTER_ON_MISSING.getMask()) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_real_time_clock) + " " + deviceIndex + " " + context.getString(R.string.status_description_missing));
                        } else if (flags == TroubleFilterFlag.FILTER_ON_TAMPER.getMask()) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_real_time_clock) + " " + deviceIndex + " " + context.getString(R.string.status_description_tamper));
                        } else if (flags == TroubleFilterFlag.FILTER_ON_LOW_BATTERY.getMask()) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_real_time_clock) + " " + deviceIndex + " " + context.getString(R.string.status_description_low_battery));
                        } else if (flags == TroubleFilterFlag.FILTER_ON_BATTERY_MISSING.getMask()) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_real_time_clock) + " " + deviceIndex + " " + context.getString(R.string.status_description_battery_missing));
                        } else if (flags == TroubleFilterFlag.FILTER_ON_CLOCK_TROUBLE.getMask()) {
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_real_time_clock) + " " + deviceIndex + " " + context.getString(R.string.status_description_clock_trouble));
                        } else {
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_real_time_clock_trouble));
                        }
                        TroubleService.Companion.saveTrouble(context, trouble);
                    }
                    ++count;
                    next = deviceIndex;
                    continue;
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Sends a framed packet and reports whether the awaited reply arrived. A packet that needs no
     * reply returns true straight after sending; otherwise it is kept for resends and
     * waitForReply's status goes into lastResult. The result is true when that status's low byte
     * equals requestId's low byte, a reply is held and no retry is pending. While endingSession is
     * set the call returns true after sending and marks the controller stopped.
     */
    private boolean sendAndCheck(Context context, ByteBuffer packet, int requestId, boolean awaitReply, boolean allowRetry) {
        // When stopped outside an end-session send nothing is sent and lastResult records the
        // current sequence.
        if (stopped && !endingSession) {
            lastResult = sequence;
        } else {
            socket.setOutgoing(packet);
            socket.send(awaitReply);
            if (!awaitReply) {
                return true;
            }
            pendingPacket = packet;
            lastResult = PanelErrorCode.NO_REPLY_FOR_PACKET_SENT.getCode();
            if (endingSession) {
                lastResult = sequence;
                stopped = true;
                endingSession = false;
                return true;
            }
            lastResult = waitForReply(context, requestId, allowRetry);
        }
        return (lastResult & 0xFF) == (requestId & 0xFF) && response != null && !retrying;
    }

    /**
     * RF bus receiver trouble walk with the same shape as loadDoorTroubles, naming the receiver
     * number with missing, tamper or jammed.
     */
    private int loadRfBusTroubles(Context context, int flags) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestRfBusReceiverInfo(sequence, panel, flags, next, QueryMode.QUERY_NEXT.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int recLen = (response.get(6) << 8) + response.get(7);
                if (response.limit() < recLen - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleDevice(DeviceType.DETY_RF_BUS_RECEIVER.getTypeId());
                        trouble.setTroubleType(flags);
                        if (flags == (IfobFilterFlag.FILTER_ON_MISSING.getFlag() | IfobFilterFlag.FILTER_ON_USED.getFlag()))
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_rf_bus_receiver) + " " + deviceIndex + " " + context.getString(R.string.status_description_missing));
                        else if (flags == (IfobFilterFlag.FILTER_ON_TAMPER.getFlag() | IfobFilterFlag.FILTER_ON_USED.getFlag()))
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_rf_bus_receiver) + " " + deviceIndex + " " + context.getString(R.string.status_description_tamper));
                        else if (flags == (IfobFilterFlag.FILTER_ON_JAMMED.getFlag() | IfobFilterFlag.FILTER_ON_USED.getFlag()))
                            trouble.setTroubleShortDesc(context.getString(R.string.device_description_rf_bus_receiver) + " " + deviceIndex + " " + context.getString(R.string.status_description_jammed));
                        else
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_rf_bus_receiver_trouble));
                        TroubleService.Companion.saveTrouble(context, trouble);
                    }
                    ++count;
                    next = deviceIndex;
                    continue;
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Sends a PANIC control command with value 1 for index and returns true when a well-formed
     * FORWARD_RAS reply comes back; no result code inside is inspected.
     */
    private boolean sendPanicOn(Context context, int index) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(sequence, panel, ControlCommand.PANIC.getCode(), 1, index);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                return response.limit() >= recLen - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode();
            }
        }
        return false;
    }

    /**
     * Asks whether any panel fault exists through loadPanelTroubles with filter 0 and first hit
     * only; saving a Trouble for that hit is a side effect.
     */
    private boolean hasPanelTrouble(Context context) {
        if (stopped) return false;
        if (panel == null) return false;
        int count = loadPanelTroubles(context, 0, true);
        return count != 0;
    }

    /**
     * Same as sendPanicOn with value 0.
     */
    private boolean sendPanicOff(Context context, int index) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(sequence, panel, ControlCommand.PANIC.getCode(), 0, index);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                return response.limit() >= recLen - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode();
            }
        }
        return false;
    }

    /**
     * Refreshes a zone's name and area with two text queries: field 0 is stored as the zone name,
     * and the first byte of field 2 is the 1-based area number. When the area differs from the
     * stored one it is stored 0-based, and if that area still carries the placeholder name
     * "NOTSET" its names are fetched first through updateAreaAttributes. Returns false if either
     * query or that area fetch fails.
     */
    private boolean syncZoneNameAndArea(Context context, int index) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        int slot = index & 0xff;

        ByteBuffer output = packetBuilder.buildTextQuery(this.sequence, panel, EventSource.ZONE.getCode(), slot, 0);
        boolean named;
        if (sendRequest(context, output, requestId)) {
            Zone zone = panel.getZones().get(slot);
            String zoneName = textDecoder.decode(response);
            if (!zone.getZoneName().equals(zoneName)) {
                zone.setZoneName(zoneName);
            }
            ZoneAccess.Companion.updateZone(context, zone);
            named = true;
        } else {
            named = false;
        }

        if (!stopped && named) {
            int requestId2 = nextSequence();

            ByteBuffer output2 = packetBuilder.buildTextQuery(this.sequence, panel, EventSource.ZONE.getCode(), slot, 2);
            if (!sendRequest(context, output2, requestId2)) {
                return false;
            }
            // Reads byte 0 of the text buffer that waitForReply left in response.
            byte areaNum = response.get(0);
            Zone zone = panel.getZones().get(slot);
            if (zone.getAreaID() != areaNum - 1) {
                if ((areaNum - 1 & 0xFF) < panel.getAreas().size() && panel.getAreas().get((areaNum - 1) & 0xFF).getAreaName().equals("NOTSET")) {
                    named = updateAreaAttributes(context, areaNum - 1);
                }
                zone.setAreaID(areaNum - 1);
                ZoneAccess.Companion.updateZone(context, zone);
            }
        }
        return named;
    }

    /**
     * Sends ARM_ALL_ON for partition, where 0 means every area. Only for 0 is the reply checked:
     * from BAT14_CMD_RESP_START it holds pairs of 1-based area number and result. Result 1 marks
     * that area ARMED_ALL_ON and saves it; result 0 fails the call unless the area is already
     * armed all on. A 255 is skipped, and two in a row end the list. Example: bytes 2, 1 mark area
     * index 1 armed. Any other partition returns true on a successful exchange without updating
     * areas.
     */
    private boolean sendArmAll(Context context, int partition) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(sequence, panel, ControlCommand.ARM_ALL_ON.getCode(), 16, partition & 0xff);
        if (sendRequest(context, output, requestId)) {
            if (partition == 0) {
                if (response.limit() > 7) {
                    int recLen = (response.get(6) << 8) + response.get(7);
                    if (response.limit() >= recLen - 3) {
                        if (response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                            byte areaIndex = 0;
                            for (int curByteNum = CommandStatus.BAT14_CMD_RESP_START.getCode(); curByteNum < response.limit(); curByteNum++) {
                                if (response.position() >= CommandStatus.BAT14_CMD_RESP_START.getCode()) {
                                    int value = response.get(curByteNum & 0xff) & 0xFF;
                                    if (value != 255) {
                                        // Even distances from the start are area numbers and odd
                                        // ones results.
                                        if (((curByteNum - CommandStatus.BAT14_CMD_RESP_START.getCode()) % 2) == 0) {
                                            value--;
                                            areaIndex = (byte) (value & 0xff);
                                        } else if (areaIndex < 9 && areaIndex >= 0 && areaIndex < panel.getAreas().size()) {
                                            if (value == 0) {
                                                if (panel.getAreas().get(areaIndex).getAreaState().intValue() != PanelState.ARMED_ALL_ON.getCode()) {
                                                    return false;
                                                }
                                            } else if (value == 1) {
                                                Area entry = panel.getAreas().get(areaIndex);
                                                entry.setAreaState(PanelState.ARMED_ALL_ON.getCode());
                                                AreaRepository.Companion.saveArea(context, entry);
                                            }
                                        }
                                    } else if ((response.get(curByteNum + 1) & 0xFF) == 255) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads zone index+1's status block and derives its flags and state. A non-zero high nibble in
     * byte4 means the zone is installed; then byte0 and byte1 give eight flags each, byte2 and
     * byte3 give flags and small fields, byte6 the resistance and the low nibble of byte4 the
     * electrical state. With a zero high nibble, byte4 of 3 means not used, anything else not
     * installed, and the page number is cleared. The zone is saved in every case once the reply is
     * well formed.
     */
    private void syncZoneDetails(Context context, int index) {
        if (stopped) return;
        if (panel == null) return;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildStatusQuery(this.sequence, panel, QueryCommand.QUERY_ZONE.getCode(), index + 1);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                if (response.limit() >= recLen - 3) {
                    if (response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                        Zone zone = panel.getZones().get(index & 0xff);
                        byte byte0 = response.get(MessageByteIndex.BYTE0.getIndex() & 0xFF);
                        byte byte1 = response.get(MessageByteIndex.BYTE1.getIndex() & 0xFF);
                        byte byte2 = response.get(MessageByteIndex.BYTE2.getIndex() & 0xFF);
                        byte byte3 = response.get(MessageByteIndex.BYTE3.getIndex() & 0xFF);
                        byte byte4 = response.get(MessageByteIndex.BYTE4.getIndex() & 0xFF);
                        byte byte6 = response.get(MessageByteIndex.BYTE6.getIndex() & 0xFF);
                        int highNibble = byte4 >> 4;
                        if (highNibble != 0) {
                            zone.setStartedEntryTimer((byte0 & 0x80) != 0);
                            zone.setAlarmMemory((byte0 & 0x40) != 0);
                            zone.setInAlarm((byte0 & 0x20) != 0);
                            zone.setRfTamper((byte0 & 0x10) != 0);
                            zone.setMissing((byte0 & 0x08) != 0);
                            zone.setZoneTrouble((byte0 & 0x04) != 0);
                            zone.setSensorTrouble((byte0 & 0x02) != 0);
                            zone.setDiallerLockout((byte0 & 0x01) != 0);
                            zone.setRfChamberTrouble((byte1 & 0x80) != 0);
                            zone.setTestOnExitACK((byte1 & 0x40) != 0);
                            zone.setSensorWatch((byte1 & 0x20) != 0);
                            zone.setSirenLockOut((byte1 & 0x10) != 0);
                            zone.setRfZone((byte1 & 0x08) != 0);
                            zone.setTestOK((byte1 & 0x04) != 0);
                            zone.setServiceRequest((byte1 & 0x02) != 0);
                            zone.setExitMemory((byte1 & 0x01) != 0);
                            zone.setLowBattery((byte2 & 0x02) != 0);
                            zone.setCanBeBypassed((byte2 & 0x01) != 0);
                            // The multi-bit fields stay at their bit positions, so byte2 of 0x0C
                            // gives a swinger count of 12.
                            zone.setSwingerCount((byte2 & 0x04) + (byte2 & 0x08) + (byte2 & 0x10) + (byte2 & 0x20));
                            zone.setInputLocation((byte2 & 0x40) + (byte2 & 0x80));
                            zone.setPulseCount((byte3 & 0x01) + (byte3 & 0x02) + (byte3 & 0x04) + (byte3 & 0x08));
                            int byte3Bit6 = byte3 & 0x40;
                            zone.setPulseCountBreakTime((byte3 & 0x10) + (byte3 & 0x20) + byte3Bit6 + byte3Bit6);
                            // byte6 × 3300 / (256 − byte6): 64 gives 1100 and 128 gives 3300.
                            zone.setResistance(byte6 * 3300 / (256 - byte6));
                            zone.setElectricalState((byte4 & 0x01) + (byte4 & 0x02) + (byte4 & 0x04) + (byte4 & 0x08));
                            int condition = zone.getElectricalState();
                            // Electrical state 0 is normal, 1 open, 2 and 3 tamper, and any other
                            // value counts as not used.
                            if (condition != 0) {
                                if (condition != 1) {
                                    if (condition != 2) {
                                        if (condition != 3) {
                                            zone.setStatus(DeviceState.NOT_USED.getCode());
                                        } else {
                                            zone.setStatus(DeviceState.TAMPER.getCode());
                                        }
                                    } else {
                                        zone.setStatus(DeviceState.TAMPER.getCode());
                                    }
                                } else {
                                    zone.setStatus(DeviceState.OPEN.getCode());
                                }
                            } else {
                                zone.setStatus(DeviceState.NORMAL.getCode());
                            }
                            zone.setInputState((byte4 & 0x10) + (byte4 & 0x20) + byte3Bit6 + byte3Bit6);
                            // A high nibble of exactly 1 means bypassed.
                            zone.setBypassed(highNibble == 1);
                            // Trouble flags override the electrical state except tamper, and an
                            // active alarm overrides everything.
                            if (zone.getStatus().intValue() != DeviceState.TAMPER.getCode() && (zone.getMissing() || zone.getSensorTrouble() || zone.getZoneTrouble() || zone.getRfChamberTrouble() || zone.getServiceRequest() || zone.getLowBattery())) {
                                zone.setStatus(DeviceState.TROUBLE.getCode());
                            }
                            if (zone.getInAlarm()) {
                                zone.setStatus(DeviceState.IN_ALARM.getCode());
                            }
                        } else if (byte4 == 3) {
                            zone.setStatus(DeviceState.NOT_USED.getCode());
                            zone.setPageNum(0);
                        } else {
                            zone.setStatus(DeviceState.NOT_INSTALLED.getCode());
                            zone.setPageNum(0);
                        }
                        ZoneAccess.Companion.updateZone(context, zone);
                    }
                }
            }
        }
    }

    /**
     * Sends DISARM for partition. For partition 0 the reply is parsed like sendArmAll: result 1
     * marks the area DISARMED and saves it, while result 0 fails the call unless the area is
     * already disarmed, by leaving the labelled block before confirmed is set. For any other
     * partition the cached area partition-1 is set DISARMED once the exchange succeeds. A failed
     * send returns false.
     */
    private boolean sendDisarmAll(Context context, int partition) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(sequence, panel, ControlCommand.DISARM.getCode(), 0, partition & 0xff);
        if (sendRequest(context, output, requestId)) {
            boolean success = true;
            if (partition == 0) {
                boolean confirmed = false;
                check:
                {
                    if (response.limit() > 7) {
                        int recLen = (response.get(6) << 8) + response.get(7);
                        if (response.limit() >= recLen - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                            byte areaIndex = 0;
                            for (int curByteNum = CommandStatus.BAT14_CMD_RESP_START.getCode(); curByteNum < response.limit(); curByteNum++) {
                                if (response.position() >= CommandStatus.BAT14_CMD_RESP_START.getCode()) {
                                    int value = response.get(curByteNum & 0xff) & 0xFF;
                                    if (value != 255) {
                                        if (((curByteNum - CommandStatus.BAT14_CMD_RESP_START.getCode()) % 2) == 0) {
                                            value--;
                                            areaIndex = (byte) (value & 0xff);
                                        } else if (areaIndex < 9 && areaIndex >= 0 && areaIndex < panel.getAreas().size()) {
                                            if (value == 0) {
                                                if (panel.getAreas().get(areaIndex).getAreaState().intValue() != PanelState.DISARMED.getCode()) {
                                                    break check;
                                                }
                                            } else if (value == 1) {
                                                Area entry = panel.getAreas().get(areaIndex);
                                                entry.setAreaState(PanelState.DISARMED.getCode());
                                                AreaRepository.Companion.saveArea(context, entry);
                                            }
                                        }
                                    } else if ((response.get(curByteNum + 1 & 0xff) & 0xFF) == 255) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    confirmed = true;
                }
                success = confirmed;
            } else {
                int indexToUpdate = partition - 1;
                if (indexToUpdate < SystemLimit.AREA_MAX.getLimit() && partition >= 0 && indexToUpdate < panel.getAreas().size()) {
                    Area entry = panel.getAreas().get(indexToUpdate & 0xff);
                    entry.setAreaState(PanelState.DISARMED.getCode());
                    AreaRepository.Companion.saveArea(context, entry);
                }
            }
            return success;
        }
        return false;
    }

    /**
     * Zone trouble walk with the same shape as loadDoorTroubles; zones are stored 0-based, so
     * reported zone n is looked up as n-1 for its name.
     */
    private int loadZoneTroubles(Context context, int flags) {
        if (stopped || panel == null) {
            return 0;
        }
        int next = 0;
        int count = 0;
        while (next != 255) {
            if (stopped || panel == null) {
                return 0;
            }
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestZoneInfo(sequence, panel, flags, next, QueryMode.QUERY_NEXT.getValue());
            if (sendRequest(context, output, requestId)) {
                if (response.limit() <= 7) {
                    continue;
                }
                int recLen = (response.get(6) << 8) + response.get(7);
                if (response.limit() < recLen - 3 || response.get(8) != PacketCommand.FORWARD_RAS.getCode() || response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                    continue;
                }
                byte deviceIndex = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode() & 0xff);
                if (deviceIndex != next && deviceIndex != 0) {
                    if (panel != null) {
                        Trouble trouble = new Trouble();
                        trouble.setSiteID(panel.getId());
                        trouble.setTroubleID(deviceIndex & 0xff);
                        trouble.setTroubleDevice(DeviceType.DETY_ZONE.getTypeId());
                        trouble.setTroubleType(flags);
                        Zone zone = ZoneAccess.Companion.findZoneBySiteAndZoneId(context, deviceIndex - 1 & 0xff, panel.getId());
                        String description;
                        if (zone != null)
                            description = zone.getZoneName();
                        else
                            description = "Zone " + deviceIndex + " name";
                        if (flags == ZoneFilter.FILTER_ON_MISSING.getValue())
                            trouble.setTroubleShortDesc(description + " " + context.getString(R.string.status_description_missing));
                        else if (flags == ZoneFilter.FILTER_ON_BYPASSED.getValue())
                            trouble.setTroubleShortDesc(description + " " + context.getString(R.string.status_description_bypass));
                        else if (flags == ZoneFilter.FILTER_ON_TAMPER.getValue())
                            trouble.setTroubleShortDesc(description + " " + context.getString(R.string.status_description_tamper));
                        else if (flags == ZoneFilter.FILTER_ON_LOW_BATTERY.getValue())
                            trouble.setTroubleShortDesc(description + " " + context.getString(R.string.status_description_low_battery));
                        else if (flags == ZoneFilter.FILTER_ON_SENSOR_WATCH.getValue())
                            trouble.setTroubleShortDesc(description + " " + context.getString(R.string.status_description_sensor_watch));
                        else
                            trouble.setTroubleShortDesc(context.getString(R.string.status_description_zone_trouble));
                        TroubleService.Companion.saveTrouble(context, trouble);
                    }
                    ++count;
                    next = deviceIndex;
                    continue;
                }
            }
            next = 255;
        }
        return count;
    }

    /**
     * Arms one part of an area: areaPart picks ARM_PART_ON or ARM_PART_2_ON, and any other value
     * sends nothing and returns false. True means a well-formed FORWARD_RAS reply came back; no
     * area state is updated here.
     */
    private boolean sendArmPart(Context context, int area, int areaPart) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        boolean success = false;
        if (areaPart == AreaPart.AREA_PART_1.getCode())
            success = sendRequest(context, packetBuilder.buildControlCommand(this.sequence, panel, ControlCommand.ARM_PART_ON.getCode(), 16, area & 0xff), requestId);
        if (areaPart == AreaPart.AREA_PART_2.getCode())
            success = sendRequest(context, packetBuilder.buildControlCommand(this.sequence, panel, ControlCommand.ARM_PART_2_ON.getCode(), 16, area & 0xff), requestId);
        if (success) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                return response.limit() >= recLen - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode();
            }
        }
        return false;
    }

    /**
     * Rebuilds zone usage and paging: every zone starts NOT_USED on page 0, and each used zone
     * reported by the walk becomes NORMAL and gets the current page, PageSize.PAGE_8's size per
     * page. Skipped zones keep the state from the reset. A failed send repeats the query, while a
     * reply shorter than its declared length ends the walk with false. Returns true when the panel
     * answers 0 or repeats the slot.
     */
    private boolean loadZones(Activity activity, ProgressBar progressBar) {
        if (stopped) return false;
        if (panel == null) return false;
        Context appContext = activity.getApplicationContext();

        for (int n = 0; n < SystemLimit.ZONE_MAX.getLimit(); n++) {
            Zone zone = panel.getZones().get(n & 0xff);
            zone.setInputState(DeviceState.NOT_USED.getCode());
            zone.setStatus(DeviceState.NOT_USED.getCode());
            zone.setPageNum(0);
            ZoneAccess.Companion.updateZone(appContext, zone);
        }

        int previousSlot = 0;
        int page = 1;
        int pageSlot = 0;
        while (previousSlot != 255) {
            if (stopped) return false;
            if (panel == null) return false;
            int requestId = nextSequence();
            ByteBuffer output = packetBuilder.requestZoneInfo(this.sequence, panel, ZoneFilter.FILTER_ON_AREA.getValue() | ZoneFilter.FILTER_ON_USED.getValue(), previousSlot, QueryMode.QUERY_NEXT.getValue());
            if (!sendRequest(appContext, output, requestId)) {
                continue;
            }
            if (progressBar != null) {
                activity.runOnUiThread(() -> incrementBarForZones(progressBar));
            }
            if (response.limit() <= 7) {
                continue;
            }
            int recLen = (response.get(6) << 8) + response.get(7);
            if (response.limit() < recLen - 3) {
                break;
            }
            if (response.get(8) != PacketCommand.FORWARD_RAS.getCode()) {
                continue;
            }
            if (response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                continue;
            }
            int nextSlot = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode()) & 0xff;
            if (nextSlot == previousSlot || nextSlot == 0) {
                if (progressBar != null) {
                    activity.runOnUiThread(() -> setBarFull(progressBar));
                }
                return true;
            }
            if ((nextSlot - 1) < SystemLimit.ZONE_MAX.getLimit()) {
                Zone zone = panel.getZones().get((nextSlot - 1) & 0xff);
                zone.setInputState(DeviceState.NORMAL.getCode());
                zone.setStatus(DeviceState.NORMAL.getCode());
                zone.setPageNum(page);
                ZoneAccess.Companion.updateZone(appContext, zone);

                pageSlot++;
                if (pageSlot == PageSize.PAGE_8.getSize()) {
                    page++;
                    pageSlot = 0;
                }
            }
            previousSlot = nextSlot;
        }
        return false;
    }

    /**
     * Builds "Android SDK: " followed by the API level and the release name in parentheses;
     * registration sends it to the panel.
     */
    private String getOsVersionString() {
        return "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
    }

    private boolean sendDoorLock(Context context, int doorNum) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(this.sequence, panel, ControlCommand.DOOR_LOCK.getCode(), 0, doorNum);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                return response.limit() >= recLen - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode();
            }
        }
        return false;
    }

    /**
     * Upper-cases only the first character; null or empty input gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private boolean sendDoorOpen(Context context, int index) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(this.sequence, panel, ControlCommand.DOOR_OPEN.getCode(), 0, index);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                return response.limit() >= recLen - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode();
            }
        }
        return false;
    }

    /**
     * Reports the singleton's session number, or 0 when no instance exists.
     */
    public static int getSessionId() {
        if (instance != null) {
            return instance.sessionId;
        }
        return 0;
    }

    private boolean sendDoorUnlock(Context context, int doorNum) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(this.sequence, panel, ControlCommand.DOOR_UNLOCK.getCode(), 0, doorNum);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                return response.limit() >= recLen - 3 && response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode();
            }
        }
        return false;
    }

    /**
     * Avoids repeating the manufacturer when the model name already starts with it, and
     * capitalizes the result.
     */
    private String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Sends OUTPUT_OFF for the 1-based output index and, on a well-formed reply, stores OFF on
     * cached output index-1 and saves it; otherwise nothing changes locally and false is returned.
     */
    private boolean turnOffOutputSilently(Context context, int index) {
        boolean success = false;
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(this.sequence, panel, ControlCommand.OUTPUT_OFF.getCode(), 0, index);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                if (response.limit() >= recLen - 3) {
                    if (response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                        List<Output> points = panel.getOutputs();
                        success = true;
                        Output point = points.get((index - 1) & 0xFF);
                        point.setOutputState(PointState.OFF.getValue());
                        OutputRepository.Companion.updateOutput(context, point);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Drops the singleton reference so the next getInstance builds a fresh controller with
     * sessionId -1.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Advances the request number, skipping 0. Byte arithmetic wraps, so after 127 comes -128,
     * counting up to -1 and then jumping to 1; callers compare only the low eight bits, where
     * those values read as 128 to 255. A null counter starts from 0, so the first number is 1.
     */
    private int nextSequence() {
        if (sequence == null) {
            sequence = 0x00;
        }

        sequence++;
        if (sequence == 0) {
            sequence = 1;
        }

        return sequence;
    }

    /**
     * Same as turnOffOutputSilently with OUTPUT_ON, storing ON on success.
     */
    private boolean turnOnOutputSilently(Context context, int index) {
        boolean success = false;
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(this.sequence, panel, ControlCommand.OUTPUT_ON.getCode(), 0, index);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                if (response.limit() >= recLen - 3) {
                    if (response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                        List<Output> points = panel.getOutputs();
                        success = true;
                        Output point = points.get((index - 1) & 0xFF);
                        point.setOutputState(PointState.ON.getValue());
                        OutputRepository.Companion.updateOutput(context, point);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Concatenates the OS version, device model and codename in the platform default charset, each
     * followed by a zero byte; requestRegistration appends the result after its 16-byte header.
     */
    private ByteBuffer buildDeviceInfo() {
        String manufacturerModel = getDeviceModel();
        String codename = Build.VERSION.CODENAME;
        String osVersion = getOsVersionString();
        ByteBuffer info = ByteBuffer.allocate(manufacturerModel.getBytes().length + codename.getBytes().length + osVersion.getBytes().length + 3);
        info.put(osVersion.getBytes());
        info.put((byte) 0);
        info.put(manufacturerModel.getBytes());
        info.put((byte) 0);
        info.put(codename.getBytes());
        info.put((byte) 0);
        return info;
    }

    /**
     * Lazily creates the singleton; repeated calls return the same controller with its connection
     * state.
     */
    public static PanelController getInstance() {
        if (instance == null) {
            instance = new PanelController();
        }
        return instance;
    }

    /**
     * Sends BYPASS_ZONE for the 0-based zoneIndex, which goes on the wire as zoneIndex+1. On a
     * well-formed reply the bypassed flag is set on the zone object found in the store and true is
     * returned; a missing zone record gives false even though the command was accepted.
     */
    private boolean sendBypassZone(Context context, int zoneIndex) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(sequence, panel, ControlCommand.BYPASS_ZONE.getCode(), 0, (zoneIndex + 1) & 0xff);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                if (response.limit() >= recLen - 3) {
                    if (response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                        Zone zone = ZoneAccess.Companion.findZoneBySiteAndZoneId(context, zoneIndex, panel.getId());
                        if (zone != null) {
                            zone.setBypassed(true);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Decrypts AES-CBC without padding, so the ciphertext must be a whole number of 16-byte blocks
     * and any sender padding stays in the plaintext. Failures are printed and give null, which
     * decryptPacket turns into a rejected packet.
     */
    private static byte[] aesDecrypt(byte[] bytes, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec secKey = new SecretKeySpec(key, "AES");
            byte[] workVect = new byte[16];
            System.arraycopy(iv, 0, workVect, 0, iv.length > workVect.length ? workVect.length : iv.length);
            cipher.init(Cipher.DECRYPT_MODE, secKey, new IvParameterSpec(workVect));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a history category to a short label resource; the four zone categories share one label
     * and unknown categories give an empty string.
     */
    private String categoryLabel(Context context, int category) {
        if (category == EventType.NO_CATEGORY.getCode()) {
            return "";
        }
        if (category == EventType.ACCESS.getCode()) {
            return context.getString(R.string.acc);
        }
        if (category == EventType.ARM_DISARM.getCode()) {
            return context.getString(R.string.ocl);
        }
        if (category == EventType.EMERGENCY.getCode()) {
            return context.getString(R.string.eme);
        }
        if (category == EventType.SYSTEM_TROUBLE.getCode()) {
            return context.getString(R.string.sys);
        }
        if (category == EventType.TEST.getCode()) {
            return context.getString(R.string.tst);
        }
        if (category == EventType.ZONE_ALARM.getCode()) {
            return context.getString(R.string.zne);
        }
        if (category == EventType.ZONE_BYPASS.getCode()) {
            return context.getString(R.string.zne);
        }
        if (category == EventType.ZONE_NORMAL.getCode()) {
            return context.getString(R.string.zne);
        }
        if (category == EventType.ZONE_TROUBLE.getCode()) {
            return context.getString(R.string.zne);
        }
        if (category == EventType.RAS.getCode()) {
            return context.getString(R.string.ras);
        }
        return "";
    }


    /**
     * Mirror of sendBypassZone that sends UNBYPASS_ZONE and clears the zone object's bypassed
     * flag.
     */
    private boolean sendUnbypassZone(Context context, int zoneIndex) {
        if (stopped) return false;
        if (panel == null) return false;
        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildControlCommand(sequence, panel, ControlCommand.UNBYPASS_ZONE.getCode(), 0, (zoneIndex + 1) & 0xff);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() > 7) {
                int recLen = (response.get(6) << 8) + response.get(7);
                if (response.limit() >= recLen - 3) {
                    if (response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                        Zone zone = ZoneAccess.Companion.findZoneBySiteAndZoneId(context, zoneIndex, panel.getId());
                        if (zone != null) {
                            zone.setBypassed(false);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Undoes sendPacket's framing on a received packet. The salt is read lowest byte first from
     * bytes 0 to 3, the IV is rebuilt from it as in encryptPayload, and the four account bytes are
     * unmasked with the same salt bytes. The route byte is unmasked with the top salt byte and
     * split into route and session bits. The result holds the account, route, session and the
     * decrypted frame, so callers find the frame from offset 6. Null means the packet could not be
     * decoded.
     */
    private ByteBuffer decryptPacket(ByteBuffer receivedBuffer) {
        if (panel == null) {
            return null;
        }
        byte[] account = new byte[]{0, 0, 0, 0};
        byte[] iv = new byte[16];

        byte routeByte = receivedBuffer.get(8);
        boolean validData = false;

        int salt = receivedBuffer.get(0) & 0xFF | (receivedBuffer.get(1) & 0xFF) << 8 | (receivedBuffer.get(2) & 0xFF) << 16 | (receivedBuffer.get(3) & 0xFF) << 24;
        for (int i = 0; i < 4; i++) {
            account[i] = receivedBuffer.get(i + 4 & 0xFF);
        }

        for (int i = 0; i < 16; i++) {
            byte ivByte = iv[i];
            int mask = salt >>> i % 4 * 8;
            iv[i] = (byte) (ivByte ^ mask);
            if (i < 4) {
                account[i] ^= mask;
            }
        }

        // Packed serial digits read as hex match the serial text: bytes 0x12, 0x34, 0x56, 0x78
        // give 0x12345678, printed by %08x as "12345678", while the unpadded %x form covers
        // shorter serials such as "123456".
        int accountValue = account[3] & 0xFF | (account[2] & 0xFF) << 8 | (account[1] & 0xFF) << 16 | (account[0] & 0xFF) << 24;

        byte routeAndSession = (byte) ((byte) (salt >>> 24) ^ routeByte);
        byte route = (byte) (routeAndSession & 0x1f);
        // The session bits stay in place, so a reply from session 1 has 0x20 here, not 1.
        byte session = (byte) (routeAndSession & 0xe0);

        // In UDP-forward mode only replies inside the session are accepted.
        if (session == 0 && connectionMode == ConnectionMode.UNICAST_TO_MYALARM_UDP_FORWARD.getCode()) {
            return null;
        }
        ByteBuffer key;
        // The fixed registration account is decrypted with the registration key.
        if (accountValue == -1159860211) {
            key = ByteBuffer.wrap(new byte[16]);
            validData = true;
        } else if (!panel.getSerialNumber().equals(String.format("%08x", Integer.valueOf(accountValue))) && !panel.getSerialNumber().equals(String.format("%x", Integer.valueOf(accountValue)))) {
            // An account that matches neither form leaves validData false, so no decryption is
            // tried.
            key = ByteBuffer.allocate(1);
            key.put((byte) 0);
        } else {
            // Session replies use the session key; outside the UDP modes, or with session bits 0,
            // the device key applies.
            if (connectionMode != ConnectionMode.UNICAST_TO_MYALARM_UDP.getCode() && connectionMode != ConnectionMode.UNICAST_TO_MYALARM_UDP_FORWARD.getCode()) {
                key = ByteBuffer.wrap(panel.getDeviceKey());
            } else if (session == 0) {
                key = ByteBuffer.wrap(panel.getDeviceKey());
            } else {
                key = ByteBuffer.wrap(panel.getSessionKey());
            }
            validData = true;
        }

        if (validData) {
            ByteBuffer cipherText = ByteBuffer.allocate(receivedBuffer.limit() - 9);
            cipherText.put(receivedBuffer.array(), 9, receivedBuffer.limit() - 9);
            byte[] result = aesDecrypt(cipherText.array(), key.array(), iv);
            if (result != null) {
                ByteBuffer output = ByteBuffer.allocate(result.length + 6);
                output.put(account);
                output.put(route);
                output.put(session);
                output.put(result);
                return output;
            }
        }

        return null;
    }

    /**
     * Points the shared socket at the server for serverIndex and resets per-connection state. The
     * socket is created on first use with local port 9052, and is otherwise only stopped.
     * Production environments try a primary host name and fall back to a backup when it does not
     * resolve; test environments have one host. A name that does not resolve leaves an empty
     * server name. DNS lookups block, so this must run off the Android main thread. An unknown
     * serverIndex leaves the previous server in place.
     */
    private void selectServer() {
        disconnecting = false;
        if (socket != null) {
            socket.stop();
        } else {
            socket = new UdpClient(9052, false);
        }
        if (serverIndex == ServerEnvironment.MYALARM_PROD_AU.getCode()) {
            String primaryHost = "au1.server.example";
            String backupHost = "au2.server.example";
            try {
                if (InetAddress.getByName("au1.server.example") == null) {
                    primaryHost = "";
                }
            } catch (UnknownHostException ex) {
                primaryHost = "";
            }
            if (primaryHost.equals("")) {
                try {
                    primaryHost = InetAddress.getByName("au2.server.example") == null ? primaryHost : backupHost;
                } catch (UnknownHostException ex) {
                    primaryHost = "";
                }
            }
            socket.setServer(primaryHost.equals("") ? "" : primaryHost, 9050);
        } else if (serverIndex == ServerEnvironment.MYALARM_PROD_EU.getCode()) {
            String primaryHost = "eu1.server.example";
            String backupHost = "eu2.server.example";
            try {
                if (InetAddress.getByName("eu1.server.example") == null) {
                    primaryHost = "";
                }
            } catch (UnknownHostException ex) {
                primaryHost = "";
            }
            if (primaryHost.equals("")) {
                try {
                    primaryHost = InetAddress.getByName("eu2.server.example") == null ? primaryHost : backupHost;
                } catch (UnknownHostException ex) {
                    primaryHost = "";
                }
            }
            socket.setServer(primaryHost.equals("") ? "" : primaryHost, 9050);
        } else if (serverIndex == ServerEnvironment.MYALARM_TEST.getCode()) {
            String primaryHost = "test.server.example";
            try {
                if (InetAddress.getByName("test.server.example") == null) {
                    primaryHost = "";
                }
            } catch (UnknownHostException ex) {
                primaryHost = "";
            }
            socket.setServer(primaryHost.equals("") ? "" : primaryHost, 9050);
        } else if (serverIndex == ServerEnvironment.MYALARM_TEST_EU.getCode()) {
            String primaryHost = "eutest.server.example";
            try {
                if (InetAddress.getByName("eutest.server.example") == null) {
                    primaryHost = "";
                }
            } catch (UnknownHostException ex) {
                primaryHost = "";
            }
            socket.setServer(primaryHost.equals("") ? "" : primaryHost, 9050);
        }
        sessionId = 0;
        stopped = false;
        endingSession = false;
    }

    /**
     * Three-byte REMOTE_SESSION request: initial state, OK and the UDP transport, sent with
     * session 0.
     */
    private boolean sendInitialHandshake(Context context, int sequence) {
        byte[] payload = new byte[]{
                (byte) SessionState.INITIAL.getCode(),
                (byte) SessionResult.OK.getValue(),
                (byte) Transport.UDP.getCode()
        };
        ByteBuffer dataHandshake = ByteBuffer.allocate(3);
        dataHandshake.put(payload);
        return sendPacket(context, PacketCommand.REMOTE_SESSION.getCode(), SessionMessageType.REMOTE_SESSION.getCode(), dataHandshake, sequence, true);
    }

    private static void incrementBarForAreas(ProgressBar progressBar) {
        progressBar.incrementProgressBy(1);
    }

    /**
     * Three-byte end message carrying the current session number, sent in the base mode without
     * resends and with request number 0.
     */
    private void sendEndSession(Context context) {
        byte[] payload = new byte[]{
                (byte) SessionState.END_SESSION.getCode(),
                (byte) SessionResult.OK.getValue(),
                (byte) sessionId
        };
        ByteBuffer dataEnd = ByteBuffer.allocate(3);
        dataEnd.put(payload);
        connectionMode = ConnectionMode.UNICAST_TO_MYALARM.getCode();
        sendPacket(context, PacketCommand.REMOTE_SESSION.getCode(), SessionMessageType.REMOTE_SESSION.getCode(), dataEnd, 0, false);
    }

    /**
     * Opens door index (0-based, sent as index+1) and then refreshes its state whatever the
     * command's outcome; true only means the controller was running.
     */
    boolean openDoor(Context context, int index) {
        if (stopped || panel == null) return false;
        sendDoorOpen(context, index + 1);
        syncDoorState(context, index);
        return true;
    }

    /**
     * Stops the shared socket, which must already exist.
     */
    public void stopConnection() {
        socket.stop();
    }

    /**
     * Opens the door without the state refresh and returns the command's own result.
     */
    boolean openDoorQuiet(Context context, int index) {
        if (stopped || panel == null) return false;
        return sendDoorOpen(context, index + 1);
    }

    /**
     * Same comparison as checkSiteChanged but leaves the stored checksum untouched, so a later
     * checkSiteChanged still reports the change.
     */
    PanelStatus checkSiteChangedQuiet(Context context) {
        if (stopped || panel == null) return PanelStatus.UNAVAILABLE;

        byte[] fetched = fetchLocalGroup(context);
        if (fetched == null) return PanelStatus.UNAVAILABLE;
        if (Arrays.equals(fetched, panel.getLocalGroupData())) return PanelStatus.UNCHANGED;
        return PanelStatus.CHANGED;
    }

    /**
     * Re-reads one door's state while the controller is running.
     */
    void refreshDoor(Context context, int index) {
        if (stopped || panel == null) return;
        syncDoorState(context, index);
    }

    /**
     * Triggers panic for index through sendPanicOn; the index goes on the wire unchanged.
     */
    boolean triggerPanic(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return sendPanicOn(context, index);
    }

    /**
     * Unlocks door index (sent as index+1) and refreshes its state; like openDoor it returns true
     * whenever the controller was running.
     */
    boolean unlockDoor(Context context, int index) {
        if (stopped || panel == null) return false;
        sendDoorUnlock(context, index + 1);
        syncDoorState(context, index);
        return true;
    }

    /**
     * Clears panic for index through sendPanicOff.
     */
    boolean stopPanic(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return sendPanicOff(context, index);
    }

    /**
     * Runs loadDoors; progressBar may be null, which skips all bar updates.
     */
    boolean loadDoorsForUi(Activity activity, ProgressBar progressBar) {
        if (stopped) return false;
        if (panel == null) return false;
        return loadDoors(activity, progressBar);
    }

    /**
     * Door group checksum with 16 as the count argument; a change stores the new bytes and resets
     * the doors synced flag.
     */
    void syncDoorGroup(Context context) {
        if (stopped) return;
        if (panel == null) return;

        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildGroupChecksumQuery(sequence, panel, GroupType.DOOR_GROUP.getCode(), 16, true);
        if (!sendRequest(context, output, requestId)) {
            return;
        }

        if (response.limit() <= 7) {
            return;
        }

        int packetLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() >= packetLength - 3) {
            if (response.get(8) == PacketCommand.FORWARD_RAS.getCode()) {
                if (response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                    byte dataBytes[] = new byte[9];
                    for (int n = 0; n < 9; n++) {
                        dataBytes[n] = response.get(n + 16 & 0xff);
                    }
                    panel.setDoorsChanged(false);
                    if (!Arrays.equals(dataBytes, panel.getDoorGroupData())) {
                        panel.setDoorGroupData(dataBytes);
                        panel.setDoorsChanged(true);
                        panel.setDoorsSynced(false);
                    }
                }
            }
        }
    }

    /**
     * Connects by asking the server for the site's parameters, trying a second production server
     * on failure. The panel's stored server wins when set; otherwise the site is recorded as
     * PROD_AU unless a test index is in use. If the first attempt fails without stopping, the AU
     * and EU production servers are swapped, any other index going to AU, and the retry runs with
     * retrying set, so a timeout there stops the controller. On success the server that answered
     * is stored and the site saved.
     */
    boolean connectToBestSite(Context context) {
        closeConnection();
        stopped = false;
        connectionMode = ConnectionMode.UNICAST_TO_MYALARM.getCode();
        sequence = 0;
        probing = true;

        if (panel != null) {
            if (panel.getServer() != null) {
                if (panel.getServer().intValue() != serverIndex) {
                    serverIndex = panel.getServer();
                }
            } else {
                if (serverIndex != ServerEnvironment.MYALARM_TEST.getCode() && serverIndex != ServerEnvironment.MYALARM_TEST_EU.getCode()) {
                    panel.setServer(ServerEnvironment.MYALARM_PROD_AU.getCode());
                }
            }
        }
        selectServer();

        boolean found = fetchSiteParameters(context);

        if ((!found) && (!stopped)) {
            probing = false;
            retrying = true;
            if (serverIndex == ServerEnvironment.MYALARM_PROD_AU.getCode()) {
                serverIndex = ServerEnvironment.MYALARM_PROD_EU.getCode();
            } else if (serverIndex == ServerEnvironment.MYALARM_PROD_EU.getCode()) {
                serverIndex = ServerEnvironment.MYALARM_PROD_AU.getCode();
            } else {
                serverIndex = ServerEnvironment.MYALARM_PROD_AU.getCode();
            }
            selectServer();
            found = fetchSiteParameters(context);
        }

        if (found) {
            if (panel.getServer() != null) {
                if (panel.getServer().intValue() != serverIndex) {
                    panel.setServer(serverIndex);
                }
            } else {
                panel.setServer(ServerEnvironment.MYALARM_PROD_AU.getCode());
            }
            SiteRepository.Companion.saveSite(context, panel);
        }
        return found;
    }

    /**
     * Output group checksum with 40 as the count argument; a change also marks doors changed and
     * unsynced, so outputs and doors are refreshed together.
     */
    void syncOutputGroup(Context context) {
        if (stopped) return;
        if (panel == null) return;

        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildGroupChecksumQuery(sequence, panel, GroupType.OUTPUT_GROUP.getCode(), 40, true);
        if (!sendRequest(context, output, requestId)) {
            return;
        }

        if (response.limit() <= 7) {
            return;
        }

        int packetLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() >= packetLength - 3) {
            if (response.get(8) == PacketCommand.FORWARD_RAS.getCode()) {
                if (response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                    byte dataBytes[] = new byte[9];
                    for (int n = 0; n < 9; n++) {
                        dataBytes[n] = response.get(n + 16 & 0xff);
                    }
                    panel.setOutputsChanged(false);
                    if (!Arrays.equals(dataBytes, panel.getOutputGroupData())) {
                        panel.setOutputGroupData(dataBytes);
                        panel.setOutputsChanged(true);
                        panel.setOutputsSynced(false);
                        panel.setDoorsChanged(true);
                        panel.setDoorsSynced(false);
                    }
                }
            }
        }
    }

    /**
     * Connects by registering the phone with the panel and retries once on the other production
     * server when registration returns 0 or 6. The sequence restarts at 0 before each attempt.
     * Unlike connectToBestSite, a test serverIndex is kept even when the site stores another
     * server, and only the AU and EU indices are swapped. On result 1 the server that answered is
     * stored and the site saved; the registerWithPanel code is returned.
     */
    int connectToBestSiteDirect(Context context) {
        closeConnection();
        Byte initialSequence = (byte) 0;
        stopped = false;
        connectionMode = ConnectionMode.UNICAST_TO_MYALARM.getCode();
        sequence = initialSequence;
        probing = true;

        if (panel != null) {
            if (panel.getServer() != null) {
                if (panel.getServer().intValue() != serverIndex && serverIndex != ServerEnvironment.MYALARM_TEST.getCode() && serverIndex != ServerEnvironment.MYALARM_TEST_EU.getCode()) {
                    serverIndex = panel.getServer();
                }
            } else {
                if (serverIndex != ServerEnvironment.MYALARM_TEST.getCode() && serverIndex != ServerEnvironment.MYALARM_TEST_EU.getCode()) {
                    panel.setServer(ServerEnvironment.MYALARM_PROD_AU.getCode());
                }
            }
        }
        selectServer();

        int result = registerWithPanel(context);
        if (result == 6 || result == 0) {
            probing = false;
            retrying = true;
            if (serverIndex == ServerEnvironment.MYALARM_PROD_AU.getCode()) {
                serverIndex = ServerEnvironment.MYALARM_PROD_EU.getCode();
            } else if (serverIndex == ServerEnvironment.MYALARM_PROD_EU.getCode()) {
                serverIndex = ServerEnvironment.MYALARM_PROD_AU.getCode();
            }
            sequence = initialSequence;
            selectServer();
            result = registerWithPanel(context);
        }

        if (result == 1) {
            panel.setServer(serverIndex);
            SiteRepository.Companion.saveSite(context, panel);
        }
        return (result);
    }

    /**
     * Runs all trouble walks and returns the total found, or 0 when the controller is stopped or
     * has no panel.
     */
    int loadTroubles(Context context) {
        if (stopped) return 0;
        if (panel == null) return 0;
        return loadAllTroubles(context);
    }

    /**
     * Point group checksum with 144 as the count argument; a change resets the points synced flag.
     */
    void syncPointGroup(Context context) {
        if (stopped) return;
        if (panel == null) return;

        int requestId = nextSequence();
        ByteBuffer output = packetBuilder.buildGroupChecksumQuery(sequence, panel, GroupType.POINT_GROUP.getCode(), 144, true);
        if (!sendRequest(context, output, requestId)) {
            return;
        }

        if (response.limit() <= 7) {
            return;
        }

        int packetLength = (response.get(6) << 8) + response.get(7);
        if (response.limit() >= packetLength - 3) {
            if (response.get(8) == PacketCommand.FORWARD_RAS.getCode()) {
                if (response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                    byte dataBytes[] = new byte[9];
                    for (int n = 0; n < 9; n++) {
                        dataBytes[n] = response.get(n + 16 & 0xff);
                    }
                    panel.setPointsChanged(false);
                    if (!Arrays.equals(dataBytes, panel.getPointGroupData())) {
                        panel.setPointGroupData(dataBytes);
                        panel.setPointsChanged(true);
                        panel.setPointsSynced(false);
                    }
                }
            }
        }
    }

    /**
     * Opens a remote session, switching production servers and retrying once only when the first
     * server reports PANEL_NOT_SEEN_RECENTLY; other refusals are returned as they are.
     * selectServer resets sessionId to 0 before the retry.
     */
    int openRemoteSession(Context context) {
        stopped = false;
        connectionMode = ConnectionMode.UNICAST_TO_MYALARM.getCode();
        int result = handleRemoteSession(context);
        if (result == ConnectionError.PANEL_NOT_SEEN_RECENTLY.getCode()) {
            probing = false;
            retrying = true;
            if (serverIndex == ServerEnvironment.MYALARM_PROD_AU.getCode()) {
                serverIndex = ServerEnvironment.MYALARM_PROD_EU.getCode();
            } else if (serverIndex == ServerEnvironment.MYALARM_PROD_EU.getCode()) {
                serverIndex = ServerEnvironment.MYALARM_PROD_AU.getCode();
            } else {
                serverIndex = ServerEnvironment.MYALARM_PROD_AU.getCode();
            }
            selectServer();
            result = handleRemoteSession(context);
        }
        return (result);
    }

    boolean bypassZoneSilently(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return sendBypassZone(context, index);
    }

    /**
     * Public entry for ending the session; disconnectSession applies its guards.
     */
    void disconnect(Context context) {
        disconnectSession(context);
    }

    /**
     * Wrapper that refreshes a zone's name and area while the controller is running.
     */
    boolean refreshZoneNameAndArea(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return syncZoneNameAndArea(context, index);
    }

    void syncZoneDetailsForUi(Context context, int index) {
        if (stopped) return;
        if (panel == null) return;
        syncZoneDetails(context, index);
    }

    boolean unbypassZone(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return sendUnbypassZone(context, index);
    }

    boolean loadZonesForUi(Activity activity, ProgressBar progressBar) {
        if (stopped) return false;
        if (panel == null) return false;
        return loadZones(activity, progressBar);
    }

    /**
     * Refreshes keypad reqKeypadno's name from text field 9, building a new record when the store
     * has none. The record is saved only after a successful query, and an empty reply keeps the
     * existing name.
     */
    void syncKeypadEntry(Context context, int reqKeypadno) {
        if (stopped) return;
        if (panel == null) return;

        KeypadService.Companion keypadMgr = KeypadService.Companion;
        long keypadIndex = reqKeypadno;
        Keypad entry = keypadMgr.findKeypad(context, keypadIndex, panel.getId());
        if (entry == null) {
            entry = new Keypad();
            entry.setId(keypadIndex);
            entry.setSiteID(panel.getId());
        }

        int reqNo = nextSequence();
        // The 0xFFF mask keeps the low 12 bits of the index.
        ByteBuffer msgBuffer = packetBuilder.buildTextQuery(this.sequence, panel, EventSource.CODEPAD.getCode(), reqKeypadno & 0xFFF, 9);
        if (!sendRequest(context, msgBuffer, reqNo)) {
            return;
        }

        String keypadName = textDecoder.decode(response);
        if (!keypadName.equals("")) {
            entry.setKeypadName(keypadName);
        }
        keypadMgr.saveKeypad(context, entry);
    }

    /**
     * Reads keypad index+1's status and stores the signed byte at offset 22 as the temperature of
     * an existing keypad record; no record is created here.
     */
    void syncKeypadStatus(Context context, int index) {
        if (stopped) return;
        if (panel == null) return;
        int reqNo = nextSequence();
        ByteBuffer msgBuffer = packetBuilder.buildStatusQuery(this.sequence, panel, QueryCommand.QUERY_CODEPAD.getCode(), (index + 1) & 0xFFF);
        if (!sendRequest(context, msgBuffer, reqNo)) {
            return;
        }
        if (response.limit() > 7) {
            int recLen = (response.get(6) << 8) + response.get(7);
            if (response.limit() >= recLen - 3) {
                if (response.get(8) == PacketCommand.FORWARD_RAS.getCode() && response.get(9) == SessionMessageType.FORWARD_RAS.getCode()) {
                    KeypadService.Companion keypadMgr = KeypadService.Companion;
                    Keypad entry = keypadMgr.findKeypad(context, index, panel.getId());
                    if (entry != null) {
                        entry.setTemperature((int) response.get(22));
                        keypadMgr.saveKeypad(context, entry);
                    }
                }
            }
        }
    }

    /**
     * Pulls history from the server into local records. With nothing cached it runs up to ten
     * batches of ten: the latest records while the list is still empty, otherwise records older
     * than the smallest cached id. After the batches with index 3, 6 and 9 it switches to
     * UDP-forward mode for a panel trouble check. With records cached it asks once for up to 100
     * records newer than the highest id. History requests go out in history mode, and the method
     * always ends in UDP-forward mode.
     */
    void syncHistory(Context context) {
        if (stopped) {
            return;
        }
        if (panel == null) {
            return;
        }

        int lastBatch = 9;
        int batchSize = 10;
        if (panel.getLogRecords().size() == 0) {
            for (int index = 0; index <= lastBatch; index++) {
                int reqNo = nextSequence();
                connectionMode = ConnectionMode.UNICAST_TO_MYALARM_UDP_HISTORY.getCode();
                // Checked again per batch, so a batch that returned nothing keeps asking for the
                // latest records.
                if (panel.getLogRecords().size() == 0) {
                    if (requestLatestHistory(context, batchSize, reqNo)) {
                        String message = String.format(Locale.ENGLISH, "Getting Server History in Small Batches %d / %d. Current Events %d", index, lastBatch, panel.getLogRecords().size());
                        saveHistoryReply(context, message);
                    }
                } else {
                    List<LogRecord> records = panel.getLogRecords();
                    // Ascending order puts the smallest id first for the older-than request.
                    Collections.sort(records, new Comparator<LogRecord>() {
                        @Override
                        public int compare(LogRecord a, LogRecord b) {
                            return a.getId().compareTo(b.getId());
                        }
                    });
                    long oldestId = records.get(0).getId();
                    if (requestOlderHistory(context, batchSize, oldestId, reqNo)) {
                        String message = String.format(Locale.ENGLISH, "History Small Batch %d / %d Older than %d", index, lastBatch, oldestId);
                        saveHistoryReply(context, message);
                    }
                }
                if ((index > 0) && ((index % 3) == 0)) {
                    connectionMode = ConnectionMode.UNICAST_TO_MYALARM_UDP_FORWARD.getCode();
                    hasPanelTrouble(context);
                }
            }
        } else {
            List<LogRecord> records = panel.getLogRecords();
            // Descending order puts the highest id first; an id of 0 there skips the request.
            Collections.sort(records, new Comparator<LogRecord>() {
                @Override
                public int compare(LogRecord lhs, LogRecord rhs) {
                    return rhs.getId().compareTo(lhs.getId());
                }
            });
            long highestId = records.get(0).getId();
            if (highestId != 0L && requestNewerHistory(context, 100, highestId, nextSequence())) {
                String message = String.format(Locale.ENGLISH, "History newer than %d", highestId);
                saveHistoryReply(context, message);
            }
        }

        connectionMode = ConnectionMode.UNICAST_TO_MYALARM_UDP_FORWARD.getCode();
    }

    /**
     * Rebuilds keypad in-use flags. The first time it creates KEYPAD_MAX default keypads named
     * "Keypad n Name"; otherwise it marks the first KEYPAD_MAX cached entries unused, so the list
     * must hold that many. The walk then marks skipped keypads unused and the reported one used,
     * creating its record if the store lacks it. Returns true at the end of the list; a failed
     * send repeats the query.
     */
    boolean loadKeypads(Activity activity) {
        if (stopped) return false;
        if (panel == null) return false;
        Context appContext = activity.getApplicationContext();

        if (panel.getKeypads().size() == 0) {
            for (int n = 0; n < SystemLimit.KEYPAD_MAX.getLimit(); n++) {
                Keypad item = new Keypad();
                item.setId((long) n);
                item.setFirmware("");
                item.setHasProx(false);
                item.setInUse(false);
                item.setIsOnline(false);
                item.setKeypadType(0);
                item.setKeypadTypeName("");
                item.setTamperStatus(false);
                item.setTemperature(0);
                item.setTrouble(0);
                item.setVoltage(0.0F);
                item.setKeypadName(String.format(Locale.ENGLISH, "Keypad %d Name", n));
                List<Keypad> items = panel.getKeypads();
                item.setSiteID(panel.getId());
                KeypadService.Companion.saveKeypad(appContext, item);
                items.add(item);
            }
        } else {
            for (int n = 0; n < SystemLimit.KEYPAD_MAX.getLimit(); n++) {
                Keypad item = (Keypad) panel.getKeypads().get(n);
                item.setInUse(false);
                KeypadService.Companion.saveKeypad(appContext, item);
            }
        }

        int previousSlot = 0;
        while (previousSlot != 255 && !stopped && panel != null) {
            int reqNo = nextSequence();
            ByteBuffer msgBuffer = packetBuilder.requestCodepadInfo(this.sequence, panel, DeviceFilter.FILTER_ON_USED.getMask(), previousSlot, QueryMode.QUERY_NEXT.getValue());
            if (!sendRequest(appContext, msgBuffer, reqNo)) {
                continue;
            }
            if (response.limit() <= 7) {
                continue;
            }
            int recLen = (response.get(6) << 8) + response.get(7);
            if (response.limit() < recLen - 3) {
                continue;
            }
            if (response.get(8) != PacketCommand.FORWARD_RAS.getCode()) {
                continue;
            }
            if (response.get(9) != SessionMessageType.FORWARD_RAS.getCode()) {
                continue;
            }
            int nextSlot = response.get(ConfigIndex.NEXT_DEVICE_INDEX.getCode()) & 0xff;
            // The end-of-list test is the same as in loadAreas.
            if (nextSlot == previousSlot || nextSlot == 0) {
                return true;
            }
            ++previousSlot;
            if (previousSlot != nextSlot) {
                while (previousSlot < nextSlot) {
                    if (previousSlot - 1 < SystemLimit.KEYPAD_MAX.getLimit()) {
                        Keypad item = (Keypad) panel.getKeypads().get((previousSlot - 1) & 0xff);
                        item.setInUse(false);
                        KeypadService.Companion.saveKeypad(appContext, item);
                    }
                    ++previousSlot;
                }
            }
            if (nextSlot - 1 < SystemLimit.KEYPAD_MAX.getLimit()) {
                KeypadService.Companion keypadMgr = KeypadService.Companion;
                int deviceIndex = (nextSlot - 1) & 0xff;
                long keypadIndex = deviceIndex;
                // A freshly created record is saved unused and then marked in use by the lookup
                // below.
                if (keypadMgr.findKeypad(appContext, keypadIndex, panel.getId()) == null) {
                    Keypad entry = new Keypad();
                    entry.setId(nextSlot - 1L & 0xffL);
                    entry.setFirmware("");
                    entry.setHasProx(false);
                    entry.setInUse(false);
                    entry.setIsOnline(false);
                    entry.setKeypadType(0);
                    entry.setKeypadTypeName("");
                    entry.setTamperStatus(false);
                    entry.setTemperature(0);
                    entry.setTrouble(0);
                    entry.setVoltage(0.0F);
                    entry.setKeypadName(String.format(Locale.ENGLISH, "Keypad %d Name", deviceIndex));
                    List<Keypad> items = panel.getKeypads();
                    entry.setSiteID(panel.getId());
                    keypadMgr.saveKeypad(appContext, entry);
                    items.add(entry);
                }
                Keypad entry = keypadMgr.findKeypad(appContext, keypadIndex, panel.getId());
                if (entry != null) {
                    entry.setInUse(true);
                    keypadMgr.saveKeypad(appContext, entry);
                }
            }
            previousSlot = nextSlot;
        }
        return false;
    }

    /**
     * Checks whether the panel answers directly by sending a four-byte probe to port 30718 at the
     * address stored by fetchSiteParameters, from a separate socket on local port 28672. Any
     * packet within five seconds counts as an answer, and the probe socket is stopped, closed and
     * released on every path. Returns false without sending when there is no panel or the stored
     * address is the unset string.
     */
    boolean pingPanel() {
        if (panel == null) {
            return false;
        }
        if (panel.getIpAddress().equals("0.0.0.0")) {
            return false;
        }

        final ByteBuffer probe = ByteBuffer.allocate(4);
        probe.put(new byte[]{0, 1, 2, 3});
        UdpClient requestSocket = new UdpClient(28672, false);
        requestSocket.setServer(panel.getIpAddress(), 30718);
        requestSocket.setOutgoing(probe);
        requestSocket.send(true);

        boolean result = false;
        try {
            ByteBuffer data = requestSocket.getQueue().poll(5L, TimeUnit.SECONDS);
            if (data != null) {
                requestSocket.stop();
                requestSocket.getSocket().close();
                requestSocket.release();
                result = true;
            } else {
                requestSocket.stop();
                requestSocket.getSocket().close();
                requestSocket.release();
            }
        } catch (InterruptedException e) {
            requestSocket.stop();
            requestSocket.getSocket().close();
            requestSocket.release();
        }
        return result;
    }

    /**
     * Wrapper that refreshes an output's name while the controller is running.
     */
    boolean renameOutputIfChanged(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return syncOutputName(context, index);
    }

    /**
     * Two exchanges: status first, then time-zone control.
     */
    void refreshOutput(Context context, int index) {
        if (stopped) return;
        if (panel == null) return;
        syncOutputStatus(context, index);
        syncOutputState(context, index);
    }

    /**
     * index is 0-based; the command goes out for index+1, and on success the output's status and
     * time-zone flag are re-read.
     */
    boolean turnOffOutput(Context context, int index) {
        if (stopped) return false;
        if (panel == null) return false;
        if (!turnOffOutputSilently(context, index + 1)) {
            return false;
        } else {
            refreshOutput(context, index);
            return true;
        }
    }

    /**
     * Same as turnOffOutput but switching the output on.
     */
    boolean turnOnOutput(Context context, int index) {
        if (stopped) {
            return false;
        }
        if (panel == null) {
            return false;
        }
        if (turnOnOutputSilently(context, index + 1)) {
            refreshOutput(context, index);
            return true;
        }
        return false;
    }

    /**
     * Switches the output on without the follow-up refresh.
     */
    boolean turnOnOutputQuiet(Context context, int index) {
        if (stopped) return false;
        if (panel == null) return false;
        return turnOnOutputSilently(context, index + 1);
    }

    /**
     * Runs loadOutputs; progressBar may be null.
     */
    boolean loadOutputsForUi(Activity activity, ProgressBar progressBar) {
        if (stopped) return false;
        if (panel == null) return false;
        return loadOutputs(activity, progressBar);
    }

    /**
     * Reads the panel date: day at offset 20, month at 21 and the year as a 16-bit value with its
     * low byte at 22 and high byte at 23, so 0x34 and 0x12 give 0x1234. Returns an empty string on
     * any failure or a reply shorter than 38 bytes.
     */
    String fetchPanelDate(Context context) {
        if (stopped) return "";
        if (panel == null) return "";
        int requestId = nextSequence();

        ByteBuffer output = packetBuilder.buildStatusQuery(this.sequence, panel, QueryCommand.QUERY_DATE.getCode(), 0);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() >= 38) {
                byte day = response.get(20);
                byte month = response.get(21);
                int year = (response.get(23) << 8 & 0xFFFF) + (response.get(22) & 0xFF);
                return String.format(Locale.ENGLISH, "%02d/%02d/%04d", day, month, year);
            }
        }
        return "";
    }

    /**
     * Stores "date time" on the site only when the date query succeeded; the time is a second
     * exchange and may come back empty.
     */
    void syncPanelClock(Context context) {
        String date = fetchPanelDate(context);
        if (!date.equals("")) {
            String time = fetchPanelTime(context);
            panel.setDatetime(String.format(Locale.ENGLISH, "%s %s", date, time));
            SiteRepository.Companion.saveSite(context, panel);
        }
    }

    /**
     * Reads the hour at offset 20 and the minutes at 21, each printed with two digits; empty on
     * failure or a reply shorter than 38 bytes.
     */
    String fetchPanelTime(Context context) {
        if (stopped) return "";
        if (panel == null) return "";
        int requestId = nextSequence();

        ByteBuffer output = packetBuilder.buildStatusQuery(this.sequence, panel, QueryCommand.QUERY_TIME.getCode(), 0);
        if (sendRequest(context, output, requestId)) {
            if (response.limit() >= 38) {
                byte hour = response.get(20);
                byte minutes = response.get(21);
                return String.format(Locale.ENGLISH, "%02d:%02d", hour, minutes);
            }
        }
        return "";
    }

    /**
     * Fully releases the socket so the next selectServer creates a new one; does nothing when no
     * socket exists.
     */
    void closeConnection() {
        if (socket != null) {
            socket.stop();
            socket.getSocket().close();
            socket.release();
            socket = null;
        }
    }

    /**
     * Arms every area by passing partition 0 to sendArmAll.
     */
    boolean armAllAreas(Context context) {
        if (panel == null) return false;
        if (stopped) return false;
        return sendArmAll(context, 0);
    }

    /**
     * Disarms every area by passing partition 0 to sendDisarmAll.
     */
    boolean disarmAllAreas(Context context) {
        if (panel == null) return false;
        if (stopped) return false;
        return sendDisarmAll(context, 0);
    }

    /**
     * index goes to sendArmAll unchanged as the partition number, so 0 would act on every area.
     */
    boolean armArea(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return sendArmAll(context, index);
    }

    /**
     * index is the partition number; sendDisarmAll updates cached area index-1.
     */
    boolean disarmArea(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return sendDisarmAll(context, index);
    }

    /**
     * Fetches an area's name, part 1 name and part 2 name in that order, stopping at the first
     * failure.
     */
    boolean updateAreaAttributes(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        if (!syncAreaName(context, index)) return false;
        if (!syncAreaLabel(context, index)) return false;
        return syncAreaDescription(context, index);
    }

    /**
     * Passes ArmPart.FOT14_AREA_PART_1's value, which sendArmPart compares with the AreaPart
     * codes.
     */
    boolean armAreaPart1(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return sendArmPart(context, index, ArmPart.FOT14_AREA_PART_1.getValue());
    }

    /**
     * Passes ArmPart.FOT14_AREA_PART_2's value in the same way.
     */
    boolean armAreaPart2(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return sendArmPart(context, index, ArmPart.FOT14_AREA_PART_2.getValue());
    }

    void refreshAreaFlags(Context context, int index) {
        if (stopped) return;
        if (panel == null) return;
        syncAreaFlags(context, index);
    }

    /**
     * Sets stopped so running walks and later requests return early; selectServer or a connect
     * method clears it.
     */
    void stopSession() {
        stopped = true;
    }

    /**
     * Runs loadAreas; unlike the other loaders it reports progress on every call and needs a
     * non-null progressBar.
     */
    boolean loadAreasForUi(Activity activity, ProgressBar progressBar) {
        if (panel == null) return false;
        if (stopped) return false;
        return loadAreas(activity, progressBar);
    }

    /**
     * Runs the finer group checks only when the local group checksum changed: users, areas and
     * points always, outputs and doors only when requested. The site is saved either way so
     * changed flags and checksums persist.
     */
    void syncPanelState(Context context, boolean doors, boolean outputs) {
        if (stopped) return;
        if (panel == null) return;

        if ((checkSiteChanged(context)) == PanelStatus.CHANGED) {
            syncUserGroup(context);
            syncAreaGroup(context);
            syncPointGroup(context);
            if (outputs)
                syncOutputGroup(context);
            if (doors)
                syncDoorGroup(context);
        }
        SiteRepository.Companion.saveSite(context, panel);
    }

    /**
     * Parses the history reply left in response by the last history request and saves its records.
     * The reply must be a HISTORY message whose byte 12 is the event-bundle code and byte 13 is 1;
     * byte 14 holds the record count as a signed byte. Records are parsed in turn with one shared
     * offset, and times are formatted in UTC with the system locale. A record that fails to parse
     * leaves null in its slot of the saved list.
     */
    void saveHistoryReply(final Context context, final String message) {
        ByteBuffer history = response;
        if (history == null || history.limit() <= 7) {
            return;
        }

        int packetLength = (history.get(6) << 8) + history.get(7);
        if (history.limit() < packetLength - 3) {
            return;
        }
        if (history.get(8) != PacketCommand.HISTORY.getCode()) {
            return;
        }
        if (history.get(9) != SessionMessageType.HISTORY.getCode()) {
            return;
        }
        if (history.get(12) != HistoryCommand.EVENT_BUNDLE_FROM_SERVER.getValue() || history.get(13) != 1) {
            return;
        }

        byte nEvents = history.get(14);
        if (nEvents > 0) {
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Resources.getSystem().getConfiguration().getLocales().get(0)
                    : Resources.getSystem().getConfiguration().locale;
            SimpleDateFormat logFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", locale);
            logFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            LogRecord[] logRecords = new LogRecord[nEvents];
            ParseOffset offset = new ParseOffset(0);
            for (int i = 0; i < nEvents; i++) {
                LogRecord logRecord = parseHistoryRecord(context, logFormat, history, offset);
                if (logRecord != null)
                    logRecords[i] = logRecord;
            }
            LogRecordService.Companion.saveLogRecords(context, Arrays.asList(logRecords));
        }
    }

    /**
     * Blocking HTTP GET to host with five-second connect and read timeouts; returns false only
     * when an active network is connected and the answer is 200. Any exception counts as
     * unreachable, and the call must run off the Android main thread.
     */
    boolean isHostUnreachable(final Context context, final String host) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isUnreachable = true;
        if (cm != null) {
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                try {
                    URL url = new URL(host);
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setReadTimeout(5000);
                    urlc.setConnectTimeout(5000);
                    urlc.setRequestMethod("GET");
                    urlc.setDoInput(true);
                    urlc.connect();
                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        isUnreachable = false;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return isUnreachable;
    }

    /**
     * Wrapper for hasPanelTrouble while the controller is running.
     */
    boolean checkPanelTrouble(Context context) {
        if (panel == null) return false;
        if (stopped) return false;
        return hasPanelTrouble(context);
    }

    /**
     * Locks door doorIndex (0-based, sent as doorIndex+1) and refreshes its state, returning true
     * whenever the controller was running.
     */
    boolean lockDoor(Context context, int doorIndex) {
        if (stopped || panel == null) return false;

        sendDoorLock(context, doorIndex + 1);
        syncDoorState(context, doorIndex);
        return true;
    }

    /**
     * Reads the hardware summary, then the firmware version. When that fails with PANEL_NAK, every
     * cached group checksum is cleared, the site's shortcuts are removed, the site is saved and
     * true is returned. With null checksums the next checkSiteChanged sees a difference, so every
     * group is checked again.
     */
    boolean refreshPanelInfo(Context context) {
        if (stopped) return false;
        if (panel == null) return false;
        boolean result = loadPanelHardware(context);
        if (result) {
            result = fetchPanelVersion(context);
        }
        // PANEL_NAK comes from waitForReply, either from a reply of that kind or after a fatal
        // timeout that also stopped the controller.
        if (!result && lastResult == PanelErrorCode.PANEL_NAK.getCode()) {
            panel.setLocalGroupData(null);
            panel.setAreaGroupData(null);
            panel.setDoorGroupData(null);
            panel.setOutputGroupData(null);
            panel.setPointGroupData(null);
            panel.setUserGroupData(null);
            ShortcutHelper.Companion.removeSiteShortcuts(context, panel.getId());
            SiteRepository.Companion.saveSite(context, panel);
            return true;
        }
        return result;
    }

    /**
     * Wrapper that refreshes a door's name while the controller is running.
     */
    boolean syncDoor(Context context, int index) {
        if (panel == null) return false;
        if (stopped) return false;
        return syncDoorName(context, index);
    }

    /**
     * Mutable position shared across parseHistoryRecord calls, so each call moves the start of the
     * next record forward.
     */
    private class ParseOffset {
        int offset;

        ParseOffset(int offset) {
            this.offset = offset;
        }

        int getOffset() {
            return offset;
        }

        void setOffset(int offset) {
            this.offset = offset;
        }
    }
}
