/*
 * Stand-in for the device at the far end of the serial line: no device is here, so this plain
 * program lets the project's own code run against a virtual serial line (see line.sh beside it).
 * It opens the device end of the line as a plain file and answers each line: a slot name that it
 * takes with "+" and any other with "-"; then Intel HEX records (types 00, 02 and 01) with "+"
 * when well formed with a right checksum and "-" otherwise. At the end-of-file record it writes
 * the bytes received for the slot, placed at their addresses, to the file OUT_DIR/<slot>, and
 * answers "-" when that file cannot be written.
 *
 *   java stubs/Device.java DEVICE_END OUT_DIR [SLOT ...]      (default: all seven slots)
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class Device {
    public static void main(String[] args) throws IOException {
        List<String> slots = args.length > 2 ? Arrays.asList(args).subList(2, args.length)
                : List.of("main", "sub", "knjdrv", "music", "scc1", "scc2", "knjrom");
        Path outDir = Files.createDirectories(Paths.get(args[1]));
        RandomAccessFile line = new RandomAccessFile(args[0], "rw");
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(line.getFD()), "US-ASCII"));
        String slot = null;
        byte[] memory = new byte[0];
        int end = 0;
        int base = 0;
        String text;
        while ((text = readLine(reader)) != null) {
            boolean taken;
            byte[] record = parse(text);
            if (!text.startsWith(":")) {
                taken = slots.contains(text);
                slot = taken ? text : null;
                memory = new byte[0];
                end = 0;
                base = 0;
            } else if (slot == null || record == null) {
                taken = false;
            } else if (record[3] == 0) {
                int address = base + ((record[1] & 0xFF) << 8 | record[2] & 0xFF);
                int length = record[0] & 0xFF;
                if (address + length > memory.length) {
                    memory = Arrays.copyOf(memory, Math.max(address + length, memory.length * 2));
                }
                System.arraycopy(record, 4, memory, address, length);
                end = Math.max(end, address + length);
                taken = true;
            } else if (record[3] == 2 && record[0] == 2) {
                base = ((record[4] & 0xFF) << 8 | record[5] & 0xFF) * 16;
                taken = true;
            } else if (record[3] == 1 && record[0] == 0) {
                try {
                    Files.write(outDir.resolve(slot), Arrays.copyOf(memory, end));
                    System.out.println(slot + ": " + end + " bytes received");
                    taken = true;
                } catch (IOException e) {
                    taken = false;
                }
                slot = null;
            } else {
                taken = false;
            }
            line.write((taken ? "+\n" : "-\n").getBytes("US-ASCII"));
        }
    }

    /** The next line, or null when the line has ended or its other end is gone. */
    static String readLine(BufferedReader reader) {
        try {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /** The bytes of a record ":LLAAAATT<data>CC", or null when it is malformed or its sum is wrong. */
    static byte[] parse(String text) {
        if (!text.matches(":([0-9A-Fa-f]{2}){5,}")) {
            return null;
        }
        byte[] record = new byte[text.length() / 2];
        int sum = 0;
        for (int i = 0; i < record.length; ++i) {
            record[i] = (byte) Integer.parseInt(text.substring(1 + 2 * i, 3 + 2 * i), 16);
            sum += record[i];
        }
        return (sum & 0xFF) == 0 && record.length == (record[0] & 0xFF) + 5 ? record : null;
    }
}
