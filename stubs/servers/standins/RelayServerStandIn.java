package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the relay server (UDP 9050 on the *.server.example hosts) and the alarm panel
 * behind it, and for the panel's LAN presence port (UDP 30718). Written from the app's
 * PanelController and PacketBuilder: the datagram header,
 * AES-128-CBC with the IV base and app key of the app's code (16 zero bytes),
 * registration in two steps, site parameters, the session handshake and its end, history, panel
 * info, and the panel frames relayed by FORWARD_RAS (names, status queries, group checksums,
 * find-next/exists, version, control commands). It keeps a small panel whose state the control
 * commands change; tests read and change that state between the app's steps.
 */
public class RelayServerStandIn implements AutoCloseable {

    public static final int PORT = 9050;
    public static final int PING_PORT = 30718;

    // The app key and IV base of PanelController (encryptPayload/decryptPacket): 16 zero bytes each.
    static final byte[] APP_KEY = new byte[16];
    static final byte[] IV_BASE = new byte[16];
    static final byte[] MAGIC = {(byte) 0xBA, (byte) 0xDD, (byte) 0xF0, (byte) 0x0D};

    // PacketCommand codes
    static final int REMOTE_SESSION = 5, FORWARD_RAS = 8, REGISTER_MOBILE = 12, APP_SITE_PARAMETERS = 13,
            HISTORY = 20, PANEL_INFO = 21;
    // where the per-area results of arm all / disarm all start (CommandStatus.BAT14_CMD_RESP_START)
    static final int AREA_RESULTS_START = 20;

    // PanelState, DoorState and EventType codes, for tests
    public static final int DISARMED = 2, ARMED_ALL = 3, ARMED_PART_1 = 4, ARMED_PART_2 = 5;
    public static final int LOCKED = 1, UNLOCKED = 3, OPEN = 5;
    public static final int ACCESS = 1, ARM_DISARM = 2, SYSTEM_TROUBLE = 4, ZONE_ALARM = 6;

    /** A panel device: its 1-based number, its name and extra status bits ORed into D[20..41] of its status reply. */
    public static class Device {
        public final int number;
        public String name;
        public final byte[] extra = new byte[22];

        Device(int number, String name) {
            this.number = number;
            this.name = name;
        }
    }

    public static class Area extends Device {
        public String part1Name, part2Name;
        public boolean panic;
        public int state = DISARMED;

        Area(int number, String name, String part1Name, String part2Name) {
            super(number, name);
            this.part1Name = part1Name;
            this.part2Name = part2Name;
        }
    }

    public static class Zone extends Device {
        public int area;
        public boolean open, tamper, alarm, trouble, bypassed;

        Zone(int number, String name, int area) {
            super(number, name);
            this.area = area;
        }
    }

    public static class Door extends Device {
        public int state = LOCKED;
        public boolean forced, timeZone;

        Door(int number, String name) {
            super(number, name);
        }
    }

    public static class Output extends Device {
        public boolean on, trouble, timeZone;

        Output(int number, String name) {
            super(number, name);
        }
    }

    public static class Keypad extends Device {
        public int temperature;

        Keypad(int number, String name, int temperature) {
            super(number, name);
            this.temperature = temperature;
        }
    }

    public static class Record {
        public final long id;
        public final int group, category;
        public final LocalDateTime time;
        public final String text;

        Record(long id, int group, LocalDateTime time, int category, String text) {
            this.id = id;
            this.group = group;
            this.time = time;
            this.category = category;
            this.text = text;
        }
    }

    /** A phone registered with the panel: its device index and key. */
    public static class Phone {
        public final int index;
        public final byte[] key;
        int session;
        byte[] sessionKey;

        Phone(int index, byte[] key) {
            this.index = index;
            this.key = key;
        }
    }

    public final String serial;
    public final String appCode;

    // the panel
    public final List<Area> areas = new ArrayList<>();
    public final List<Zone> zones = new ArrayList<>();
    public final List<Door> doors = new ArrayList<>();
    public final List<Output> outputs = new ArrayList<>();
    public final List<Keypad> keypads = new ArrayList<>();
    /** Panel faults by number, with the description the panel reports. */
    public final Map<Integer, String> faults = new TreeMap<>();
    public final List<Record> history = new ArrayList<>();
    public LocalDateTime clock = LocalDateTime.of(2024, 5, 17, 9, 30);
    public int firmwareMajor = 2, firmwareMinor = 26, firmwareRelease = 1;
    /** Bumped by changeProgramming(): part of the LOCAL and USER group checksums. */
    public int programming = 1;

    // the server
    /**
     * Site parameter flag bytes (D[31], D[32] of the APP_SITE_PARAMETERS reply). D[31] bit 0 clear =
     * remote access, then bit 1 PIN always required, 2 confirm state changes, 3 outputs, 4 doors,
     * 5 history, 6 panic, 7 zone bypass (the data layer's reading); D[32] bit 0 extended panic.
     * The default: remote access, PIN required, no confirmations, everything else enabled.
     */
    public volatile int siteFlags = 0xFA, siteFlags2 = 0x00;
    /** The panel's LAN address the site parameters report; the LAN ping is answered on this machine. */
    public volatile String lanAddress = "127.0.0.1";
    /** A ConnectionError code (5, 8, 11, 12, 14) the server answers every session request with; 0 for none. */
    public volatile int sessionError;
    public final List<Phone> phones = new ArrayList<>();
    public int sessionsEnded;

    private final SecureRandom random = new SecureRandom();
    private Phone pending;
    private DatagramSocket socket, pingSocket;

    public RelayServerStandIn(String serial, String appCode) {
        this.serial = serial;
        this.appCode = appCode;
        areas.add(new Area(1, "House", "Night", "Perimeter"));
        areas.add(new Area(2, "Garage", "Stay", null));
        areas.add(new Area(3, "Office", null, null));
        String[] zoneNames = {"Front door", "Lounge PIR", "Kitchen PIR", "Hall PIR", "Bedroom PIR",
                "Garage door", "Workshop PIR", "Office door", "Office PIR", "Smoke detector"};
        int[] zoneAreas = {1, 1, 1, 1, 1, 2, 2, 3, 3, 1};
        for (int i = 0; i < zoneNames.length; i++) {
            zones.add(new Zone(i + 1, zoneNames[i], zoneAreas[i]));
        }
        doors.add(new Door(1, "Main entry"));
        doors.add(new Door(2, "Back gate"));
        doors.add(new Door(3, "Store room"));
        outputs.add(new Output(1, "Garden lights"));
        outputs.add(new Output(2, "Gate opener"));
        outputs.add(new Output(3, "Siren"));
        keypads.add(new Keypad(1, "Hall keypad", 21));
        keypads.add(new Keypad(2, "Garage keypad", 17));
        faults.put(1, "AC mains fail");
        addHistory(ARM_DISARM, "Area 1 armed by user 1");
        addHistory(ZONE_ALARM, "Zone 2 alarm");
        addHistory(ARM_DISARM, "Area 1 disarmed by user 1");
        addHistory(ACCESS, "Door 1 access granted");
        addHistory(SYSTEM_TROUBLE, "AC mains fail");
    }

    public synchronized RelayServerStandIn start() throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        socket = new DatagramSocket(new InetSocketAddress(loopback, PORT));
        pingSocket = new DatagramSocket(new InetSocketAddress(loopback, PING_PORT));
        startReceiver(socket, "relay stand-in", false);
        startReceiver(pingSocket, "LAN ping stand-in", true);
        return this;
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            socket.close();
        }
        if (pingSocket != null) {
            pingSocket.close();
        }
    }

    private void startReceiver(DatagramSocket s, String name, boolean ping) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!s.isClosed()) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(in);
                    byte[] data = Arrays.copyOf(in.getData(), in.getLength());
                    byte[] reply = ping ? new byte[]{0, 1, 2, 3} : handle(data);
                    if (reply != null) {
                        s.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    // ---- what tests call

    public synchronized Area area(int number) {
        return find(areas, number);
    }

    public synchronized Zone zone(int number) {
        return find(zones, number);
    }

    public synchronized Door door(int number) {
        return find(doors, number);
    }

    public synchronized Output output(int number) {
        return find(outputs, number);
    }

    public synchronized Keypad keypad(int number) {
        return find(keypads, number);
    }

    /** Adds a history record, newest, one minute after the previous one. */
    public synchronized Record addHistory(int category, String text) {
        Record last = history.isEmpty() ? null : history.get(history.size() - 1);
        Record record = new Record(last == null ? 1001 : last.id + 1, 1,
                last == null ? LocalDateTime.of(2024, 5, 17, 8, 0) : last.time.plusMinutes(1), category, text);
        history.add(record);
        return record;
    }

    public synchronized void setClock(LocalDateTime time) {
        clock = time;
    }

    /** The panel's programming changed: the LOCAL and USER group checksums change. */
    public synchronized void changeProgramming() {
        programming++;
    }

    /** True while a phone holds a session. */
    public synchronized boolean sessionOpen() {
        for (Phone phone : phones) {
            if (phone.session != 0) {
                return true;
            }
        }
        return false;
    }

    private static <T extends Device> T find(List<T> list, int number) {
        for (T device : list) {
            if (device.number == number) {
                return device;
            }
        }
        return null;
    }

    // ---- datagrams

    private synchronized byte[] handle(byte[] data) {
        if (data.length < 9 + 16) {
            return null;
        }
        byte[] salt = Arrays.copyOf(data, 4);
        byte[] account = new byte[4];
        for (int i = 0; i < 4; i++) {
            account[i] = (byte) (data[4 + i] ^ data[i]);
        }
        int session = ((data[8] ^ data[3]) & 0xFF) >> 5;
        byte[] cipherText = Arrays.copyOfRange(data, 9, data.length);
        if (Arrays.equals(account, MAGIC)) {
            byte[] plain = decrypt(cipherText, APP_KEY, salt);
            return plain != null && plain[3] == REGISTER_MOBILE ? register(plain) : null;
        }
        if (!Arrays.equals(account, bcd(serial))) {
            return null;
        }
        // the key is not in the header: try the session keys (for a nonzero session) and the device keys
        List<byte[]> keys = new ArrayList<>();
        List<Phone> owners = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (Phone phone : phones) {
                boolean sessionPass = (pass == 0) == (session != 0);
                byte[] key = sessionPass ? phone.sessionKey : phone.key;
                if (key != null) {
                    keys.add(key);
                    owners.add(phone);
                }
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            byte[] plain = decrypt(cipherText, keys.get(i), salt);
            if (plain == null) {
                continue;
            }
            byte[] payload = Arrays.copyOfRange(plain, 6, plain.length);
            byte[] d;
            switch (plain[3]) {
                case REMOTE_SESSION:
                    d = session(owners.get(i), payload);
                    break;
                case APP_SITE_PARAMETERS:
                    d = siteParameters();
                    break;
                case HISTORY:
                    d = history(payload);
                    break;
                case FORWARD_RAS:
                    d = panel(payload);
                    break;
                case PANEL_INFO: // the app awaits no reply
                default:
                    d = null;
            }
            if (d == null) {
                return null;
            }
            // a reply under a session key carries the session id (the app drops session 0 in UDP_FORWARD
            // mode); a server message (session refused) carries session 0
            boolean sessionKey = keys.get(i) == owners.get(i).sessionKey;
            int replySession = d[8] == REMOTE_SESSION && d[13] != 1 ? 0 : sessionKey ? owners.get(i).session : session;
            return seal(d, bcd(serial), 1, replySession, keys.get(i));
        }
        return null;
    }

    /** Decrypts and checks that the plaintext is one of the app's requests; null otherwise. */
    private static byte[] decrypt(byte[] cipherText, byte[] key, byte[] salt) {
        if (cipherText.length % 16 != 0) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv(salt)));
            byte[] plain = cipher.doFinal(cipherText);
            if (plain.length < 6 || (plain[5] & 0xFF) != ((15 + plain.length - 6) & 0xFF)) {
                return null;
            }
            return plain;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] iv(byte[] salt) {
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            iv[i] = (byte) (IV_BASE[i] ^ salt[i % 4]);
        }
        return iv;
    }

    /**
     * Encrypts a reply. d is the reply as the app indexes it (D[6..] is the plaintext, D[0..5] are
     * filled from the header); the plaintext is zero-padded to whole blocks (the app decrypts
     * without padding).
     */
    private byte[] seal(byte[] d, byte[] account, int route, int session, byte[] key) {
        int length = d.length + 3;
        d[6] = (byte) (length >> 8);
        d[7] = (byte) length;
        d[9] = 1;
        byte[] plain = Arrays.copyOf(Arrays.copyOfRange(d, 6, d.length), (d.length - 6 + 15) / 16 * 16);
        byte[] salt = new byte[4];
        random.nextBytes(salt);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv(salt)));
            byte[] body = cipher.doFinal(plain);
            byte[] out = new byte[9 + body.length];
            System.arraycopy(salt, 0, out, 0, 4);
            for (int i = 0; i < 4; i++) {
                out[4 + i] = (byte) (account[i] ^ salt[i]);
            }
            out[8] = (byte) ((route | session << 5) ^ salt[3]);
            System.arraycopy(body, 0, out, 9, body.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Digits packed two per byte, first digit high, right-aligned in four bytes (an odd last digit is dropped). */
    static byte[] bcd(String digits) {
        byte[] out = new byte[4];
        int pairs = Math.min(digits.length() / 2, 4);
        for (int i = 0; i < pairs; i++) {
            out[4 - pairs + i] = (byte) ((digits.charAt(2 * i) - '0') << 4 | (digits.charAt(2 * i + 1) - '0'));
        }
        return out;
    }

    // ---- server

    /** REGISTER_MOBILE: step 1 (serial and app code) gives a device index and key; step 2 confirms the key. */
    private byte[] register(byte[] plain) {
        byte[] p = Arrays.copyOfRange(plain, 6, plain.length);
        byte[] d = new byte[36];
        d[8] = REGISTER_MOBILE;
        boolean serialOk = p.length > 5 && Arrays.equals(Arrays.copyOfRange(p, 2, 6), bcd(serial));
        if (p[0] == 1) {
            d[12] = 2;
            if (serialOk && p.length >= 16 && Arrays.equals(Arrays.copyOfRange(p, 6, 10), bcd(appCode))) {
                int index = 0;
                while (index < 30 && findPhone(index) != null) {
                    index++;
                }
                byte[] key = new byte[16];
                random.nextBytes(key);
                pending = new Phone(index, key);
                d[13] = 1;
                d[18] = (byte) index;
                System.arraycopy(key, 0, d, 19, 16);
            } else {
                // unknown mobile device: the app shows "serial or code incorrect"
                d[13] = 4;
            }
        } else if (p[0] == 3) {
            d[12] = 4;
            if (serialOk && pending != null && p.length >= 23 && Arrays.equals(Arrays.copyOfRange(p, 7, 23), pending.key)) {
                phones.remove(findPhone(pending.index));
                phones.add(pending);
                pending = null;
                d[13] = 1;
            }
        }
        return seal(d, MAGIC, 31, 0, APP_KEY);
    }

    private Phone findPhone(int index) {
        for (Phone phone : phones) {
            if (phone.index == index) {
                return phone;
            }
        }
        return null;
    }

    /** REMOTE_SESSION: 01 01 transport opens a session (id and key out), 05 01 id ends it (no reply). */
    private byte[] session(Phone phone, byte[] p) {
        if (p.length > 0 && p[0] == 5) {
            phone.session = 0;
            phone.sessionKey = null;
            sessionsEnded++;
            return null;
        }
        byte[] d = new byte[36];
        d[8] = REMOTE_SESSION;
        if (sessionError != 0) {
            d[13] = (byte) sessionError;
            return d;
        }
        int id = 1;
        for (boolean taken = true; taken && id <= 7; ) {
            taken = false;
            for (Phone other : phones) {
                if (other != phone && other.session == id) {
                    taken = true;
                    id++;
                    break;
                }
            }
        }
        if (id > 7) {
            d[13] = 5;
            return d;
        }
        phone.session = id;
        phone.sessionKey = new byte[16];
        random.nextBytes(phone.sessionKey);
        d[13] = 1;
        d[14] = 1;
        d[15] = (byte) id;
        System.arraycopy(phone.sessionKey, 0, d, 16, 16);
        return d;
    }

    /** APP_SITE_PARAMETERS: the panel's LAN address at D[28..25] and the permission flags at D[31], D[32]. */
    private byte[] siteParameters() {
        byte[] d = new byte[36];
        d[8] = APP_SITE_PARAMETERS;
        String[] ip = lanAddress.split("\\.");
        for (int i = 0; i < 4; i++) {
            d[28 - i] = (byte) Integer.parseInt(ip[i]);
        }
        d[31] = (byte) siteFlags;
        d[32] = (byte) siteFlags2;
        return d;
    }

    /** HISTORY: 01 n (latest n), 04 n id (n older than id), 03 n id (n newer than id). */
    private byte[] history(byte[] p) {
        int count = p[1] & 0xFF;
        long id = 0;
        for (int i = 2; i < 10 && i < p.length; i++) {
            id = id << 8 | (p[i] & 0xFF);
        }
        List<Record> picked = new ArrayList<>();
        for (Record record : history) {
            if (p[0] == 1 || p[0] == 4 && record.id < id || p[0] == 3 && record.id > id) {
                picked.add(record);
            }
        }
        if (p[0] != 3) {
            picked = picked.subList(Math.max(0, picked.size() - count), picked.size());
        } else {
            picked = picked.subList(0, Math.min(count, picked.size()));
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int n = 0;
        for (Record record : picked) {
            byte[] text = record.text.getBytes(StandardCharsets.UTF_8);
            if (records.size() + 18 + text.length > 900) {
                break;
            }
            long time = record.time.toEpochSecond(ZoneOffset.UTC) - 946684800L;
            for (int shift = 56; shift >= 0; shift -= 8) {
                records.write((int) (record.id >> shift));
            }
            records.write(record.group >> 8);
            records.write(record.group);
            for (int shift = 24; shift >= 0; shift -= 8) {
                records.write((int) (time >> shift));
            }
            records.write(record.category);
            records.write(text.length >> 8);
            records.write(text.length);
            records.write(text, 0, text.length);
            records.write(0);
            n++;
        }
        byte[] d = new byte[15 + records.size()];
        d[8] = HISTORY;
        d[12] = 2;
        d[13] = 1;
        d[14] = (byte) n;
        System.arraycopy(records.toByteArray(), 0, d, 15, records.size());
        return d;
    }

    // ---- panel (the FORWARD_RAS payload is PacketBuilder's frame: 01 seq len 01 1D pin[4] inner... ck 00 ck)

    private byte[] panel(byte[] f) {
        if (f.length < 13) {
            return null;
        }
        byte[] in = Arrays.copyOfRange(f, 9, f.length);
        int seq = f[1] & 0xFF;
        int command = in[3];
        byte[] d = new byte[60];
        d[8] = FORWARD_RAS;
        d[12] = 1;
        d[13] = (byte) seq;
        d[14] = in[1];
        d[15] = 1;
        d[16] = (byte) (0x80 | command);
        switch (command) {
            case 5:
                text(d, in[4], (in[5] & 0xFF) << 8 | (in[6] & 0xFF), in[7]);
                break;
            case 8:
                d[20] = (byte) firmwareMajor;
                d[19] = (byte) firmwareMinor;
                d[24] = (byte) firmwareRelease;
                break;
            case 9:
                checksum(d, in[4]);
                break;
            case 14:
                if (!control(d, in[4] & 0xFF, in[5] & 0xFF, in[6] & 0xFF)) {
                    d[16] = (byte) 0x82;
                }
                break;
            case 15:
                status(d, in[4], in[5] & 0xFF);
                break;
            case 17:
                findDevice(d, in[4], (in[5] & 0xFF) << 8 | (in[6] & 0xFF),
                        (in[7] & 0xFF) << 24 | (in[8] & 0xFF) << 16 | (in[9] & 0xFF) << 8 | (in[10] & 0xFF), in[12]);
                break;
            default:
                d[16] = (byte) 0x82;
        }
        return d;
    }

    /** Names: group (EventSource), 0-based index, attribute; the text from D[22], NUL-terminated. */
    private void text(byte[] d, int group, int index, int attribute) {
        String text = "";
        int number = index + 1;
        if (group == 2 && area(number) != null) {
            Area area = area(number);
            text = attribute == 10 ? area.part1Name : attribute == 11 ? area.part2Name : area.name;
        } else if (group == 4 && zone(number) != null) {
            text = attribute == 2 ? String.valueOf((char) zone(number).area) : zone(number).name;
        } else if (group == 5 && output(number) != null) {
            text = output(number).name;
        } else if (group == 6 && keypad(number) != null) {
            text = keypad(number).name;
        } else if (group == 34 && door(number) != null) {
            text = door(number).name;
        }
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, d, 22, Math.min(bytes.length, 20));
    }

    /** Group checksums: the app keeps D[16..24]; D[17..24] hash what the group programs. */
    private void checksum(byte[] d, int group) {
        StringBuilder content = new StringBuilder();
        if (group == 0 || group == 3) {
            content.append(programming);
        }
        if (group == 0 || group == 2) {
            for (Area a : areas) {
                content.append(a.number).append(a.name).append(a.part1Name).append(a.part2Name);
            }
        }
        if (group == 0 || group == 4) {
            for (Zone z : zones) {
                content.append(z.number).append(z.name).append(z.area);
            }
        }
        if (group == 0 || group == 5) {
            for (Output o : outputs) {
                content.append(o.number).append(o.name);
            }
        }
        if (group == 0 || group == 34) {
            for (Door door : doors) {
                content.append(door.number).append(door.name);
            }
        }
        CRC32 crc = new CRC32();
        crc.update(content.toString().getBytes(StandardCharsets.UTF_8));
        long value = crc.getValue() << 32 | content.length();
        for (int i = 0; i < 8; i++) {
            d[17 + i] = (byte) (value >> (56 - 8 * i));
        }
    }

    /** Status queries (QueryCommand): the reply data from D[20]. */
    private void status(byte[] d, int query, int number) {
        Device device = null;
        switch (query) {
            case 1:
                d[20] = (byte) clock.getDayOfMonth();
                d[21] = (byte) clock.getMonthValue();
                d[22] = (byte) clock.getYear();
                d[23] = (byte) (clock.getYear() >> 8);
                break;
            case 2:
                d[20] = (byte) clock.getHour();
                d[21] = (byte) clock.getMinute();
                break;
            case 3: {
                Area area = area(number);
                if (area != null) {
                    d[22] = (byte) (area.panic ? 0x08 : 0);
                    d[30] = (byte) area.state;
                    d[41] = (byte) ((area.part1Name != null ? 1 : 0) | (area.part2Name != null ? 2 : 0));
                }
                device = area;
                break;
            }
            case 4: {
                Zone zone = zone(number);
                if (zone != null) {
                    d[20] = (byte) ((zone.alarm ? 0x20 : 0) | (zone.trouble ? 0x02 : 0));
                    d[24] = (byte) ((zone.bypassed ? 0x10 : 0x20) | (zone.tamper ? 2 : zone.open ? 1 : 0));
                    d[26] = (byte) 0x80;
                }
                device = zone;
                break;
            }
            case 5: {
                Output output = output(number);
                if (output != null) {
                    d[20] = (byte) ((output.on ? 0x04 : 0) | (output.trouble ? 0x20 : 0x80));
                    d[21] = 1;
                }
                device = output;
                break;
            }
            case 9: {
                Keypad keypad = keypad(number);
                if (keypad != null) {
                    d[22] = (byte) keypad.temperature;
                }
                device = keypad;
                break;
            }
            case 12: {
                int keypadMask = 0;
                for (Keypad keypad : keypads) {
                    keypadMask |= 1 << (keypad.number - 1);
                }
                d[22] = (byte) keypadMask;
                d[40] = (byte) (keypadMask >> 8);
                d[23] = 1;
                d[26] = 16;
                d[38] = 1;
                d[39] = 1;
                break;
            }
            case 22: {
                Door door = door(number);
                if (door != null) {
                    d[20] = (byte) ((door.state == UNLOCKED ? 0x02 : 0) | (door.forced ? 0x80 : 0));
                    d[21] = (byte) (0x04 | (door.state == OPEN ? 0x08 : 0));
                    d[23] = (byte) (door.timeZone ? 1 : 0);
                }
                device = door;
                break;
            }
            default:
                break;
        }
        if (device != null) {
            for (int i = 0; i < device.extra.length; i++) {
                d[20 + i] |= device.extra[i];
            }
        }
    }

    /** Find-next (mode 1) and exists (mode 3) by device type and filter; the answer (1-based, 0 for none) at D[20]. */
    private void findDevice(byte[] d, int type, int index, int filter, int mode) {
        Map<Integer, Integer> flags = new TreeMap<>();
        switch (type) {
            case 3:
                for (Area a : areas) {
                    flags.put(a.number, 0x02 | (a.state == DISARMED ? 0x08 : 0x04));
                }
                break;
            case 2:
                for (Zone z : zones) {
                    flags.put(z.number, 0x09 | (z.open ? 0x20 : 0) | (z.alarm ? 0x40 : 0) | (z.trouble ? 0x10 : 0)
                            | (z.bypassed ? 0x800 : 0x1000) | (z.tamper ? 0x800000 : 0));
                }
                break;
            case 5:
                for (Keypad k : keypads) {
                    flags.put(k.number, 0x08);
                }
                break;
            case 6:
                for (Output o : outputs) {
                    flags.put(o.number, 0x408 | (o.on ? 0x200 : 0) | (o.trouble ? 0x20 : 0) | (o.timeZone ? 0x2000 : 0));
                }
                break;
            case 15:
                for (Integer number : faults.keySet()) {
                    flags.put(number, 0x01);
                }
                break;
            case 34:
                for (Door door : doors) {
                    flags.put(door.number, 0x408 | (door.forced ? 0x200 : 0) | (door.state == UNLOCKED ? 0x40 : 0));
                }
                break;
            default:
                break;
        }
        int found = 0;
        for (Map.Entry<Integer, Integer> entry : flags.entrySet()) {
            boolean matches = (entry.getValue() & filter) == filter;
            if (matches && (mode == 3 ? entry.getKey() == index : entry.getKey() > index)) {
                found = entry.getKey();
                break;
            }
        }
        d[20] = (byte) found;
        if (type == 15 && found != 0) {
            byte[] text = faults.get(found).getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(text, 0, d, 22, Math.min(text.length, d.length - 23));
        }
    }

    /** Control commands (ControlCommand codes); false gives a NAK. Target 0 is all areas. */
    private boolean control(byte[] d, int command, int target, int argument) {
        switch (command) {
            case 3:
            case 4:
                if (target != 0) {
                    Area area = area(target);
                    if (area == null || command == 4 && !canArm(area)) {
                        return false;
                    }
                    area.state = command == 4 ? ARMED_ALL : DISARMED;
                    return true;
                }
                int at = AREA_RESULTS_START;
                for (Area area : areas) {
                    boolean ok = command == 3 || canArm(area);
                    if (ok) {
                        area.state = command == 4 ? ARMED_ALL : DISARMED;
                    }
                    d[at++] = (byte) area.number;
                    d[at++] = (byte) (ok ? 1 : 0);
                }
                d[at++] = (byte) 0xFF;
                d[at] = (byte) 0xFF;
                return true;
            case 5:
            case 16: {
                Area area = area(target);
                if (area == null || (command == 5 ? area.part1Name : area.part2Name) == null || !canArm(area)) {
                    return false;
                }
                area.state = command == 5 ? ARMED_PART_1 : ARMED_PART_2;
                return true;
            }
            case 17: {
                Area area = area(target);
                if (area == null) {
                    return false;
                }
                area.panic = argument == 1;
                return true;
            }
            case 8:
            case 9: {
                Output output = output(target);
                if (output == null) {
                    return false;
                }
                output.on = command == 8;
                return true;
            }
            case 10:
            case 11: {
                Zone zone = zone(target);
                if (zone == null) {
                    return false;
                }
                zone.bypassed = command == 10;
                return true;
            }
            case 13:
            case 14:
            case 15: {
                Door door = door(target);
                if (door == null) {
                    return false;
                }
                door.state = command == 13 ? OPEN : command == 14 ? UNLOCKED : LOCKED;
                return true;
            }
            default:
                return false;
        }
    }

    /** An area arms when none of its zones is open or in tamper, unless bypassed. */
    private boolean canArm(Area area) {
        for (Zone zone : zones) {
            if (zone.area == area.number && (zone.open || zone.tamper) && !zone.bypassed) {
                return false;
            }
        }
        return true;
    }

    /** Adds a door and an output, both numbered number and named name (for tests of more than a page). */
    public synchronized void addDoorAndOutput(int number, String name) {
        doors.add(new Door(number, name));
        outputs.add(new Output(number, name));
    }
}
