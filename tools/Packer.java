import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build tool: packs the data file (data/world.txt) into the game's resources, written beside the
 * classes. Run as: java tools/Packer.java data/world.txt target/classes
 *
 * Data file lines ('#' starts a comment):
 *   file NAME COUNT      starts the container /NAME with COUNT chunks (missing chunks stay empty)
 *   chunk N              starts chunk N of the current container
 *   row V V ...          adds a row of numbers to the chunk: a table, as decodeShortTable reads it
 *   image W H AARRGGBB   adds a blank image of one colour to the chunk: an image sheet, as
 *                        loadImageSheet reads it
 *   png NAME W H AARRGGBB   writes a blank image as the plain PNG file /NAME
 */
public class Packer {

   /** PNG chunk types in the order of GameCanvas.pngChunks: 1 IHDR, 2 PLTE, 3 tRNS, 4 IDAT. */
   static final String[] CHUNK_TYPES = {null, "IHDR", "PLTE", "tRNS", "IDAT"};

   public static void main(String[] args) throws IOException {
      File out = new File(args[1]);
      out.mkdirs();
      String container = null;
      List<byte[]> chunks = null;
      int chunk = -1;
      List<int[]> rows = new ArrayList<>();
      List<int[]> images = new ArrayList<>();
      TreeMap<String, List<byte[]>> containers = new TreeMap<>();
      int lineNo = 0;

      for (String line : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
         lineNo++;
         int hash = line.indexOf('#');
         String[] words = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
         if (words[0].isEmpty()) {
            continue;
         }

         switch (words[0]) {
            case "file":
            case "chunk":
               if (chunk >= 0) {
                  chunks.set(chunk, content(rows, images, lineNo));
               }
               rows.clear();
               images.clear();
               if (words[0].equals("file")) {
                  container = words[1];
                  chunks = new ArrayList<>();
                  for (int i = Integer.parseInt(words[2]); i > 0; i--) {
                     chunks.add(new byte[0]);
                  }
                  containers.put(container, chunks);
                  chunk = -1;
               } else {
                  chunk = Integer.parseInt(words[1]);
               }
               break;
            case "row":
               int[] row = new int[words.length - 1];
               for (int i = 1; i < words.length; i++) {
                  row[i - 1] = Integer.parseInt(words[i]);
               }
               rows.add(row);
               break;
            case "image":
               images.add(new int[]{Integer.parseInt(words[1]), Integer.parseInt(words[2]), (int) Long.parseLong(words[3], 16)});
               break;
            case "png":
               try (FileOutputStream f = new FileOutputStream(new File(out, words[1]))) {
                  f.write(png(Integer.parseInt(words[2]), Integer.parseInt(words[3]), (int) Long.parseLong(words[4], 16)));
               }
               break;
            default:
               throw new IOException("line " + lineNo + ": unknown word " + words[0]);
         }
      }

      if (chunk >= 0) {
         chunks.set(chunk, content(rows, images, lineNo));
      }

      for (String name : containers.keySet()) {
         try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(container(containers.get(name)));
         }
      }
   }

   static byte[] content(List<int[]> rows, List<int[]> images, int lineNo) throws IOException {
      return !rows.isEmpty() ? table(rows, lineNo) : !images.isEmpty() ? sheet(images) : new byte[0];
   }

   /**
    * A 3-byte little-endian count of offsets (chunks + 1), the offsets, each 3 bytes
    * little-endian and measured from the end of this table, then the chunks.
    */
   static byte[] container(List<byte[]> chunks) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      littleEndian3(head, chunks.size() + 1);
      for (byte[] c : chunks) {
         littleEndian3(head, body.size());
         body.write(c, 0, c.length);
      }
      littleEndian3(head, body.size());
      head.write(body.toByteArray(), 0, body.size());
      return head.toByteArray();
   }

   static void littleEndian3(ByteArrayOutputStream out, int value) {
      out.write(value);
      out.write(value >> 8);
      out.write(value >> 16);
   }

   /**
    * A 4-byte big-endian header (rows in the top 9 bits, then 11 bits of info: the width of equal
    * rows, or 0x400 with the value count of rows of different lengths), then the values: a byte
    * each where it fits, otherwise a raw-short run (-128, type 1 and count in 16 bits, the shorts).
    * Rows of different lengths are preceded by their lengths.
    */
   static byte[] table(List<int[]> rows, int lineNo) throws IOException {
      boolean equal = true;
      int count = 0;
      for (int[] row : rows) {
         equal &= row.length == rows.get(0).length;
         count += row.length;
      }

      List<Integer> values = new ArrayList<>();
      if (!equal) {
         for (int[] row : rows) {
            values.add(row.length);
         }
      }
      for (int[] row : rows) {
         for (int v : row) {
            values.add(v);
         }
      }

      int info = equal ? rows.get(0).length : 0x400 | count;
      if (rows.size() > 511 || (info & 0x3ff) != (equal ? rows.get(0).length : count)) {
         throw new IOException("table before line " + lineNo + " is too large");
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      data.writeInt(rows.size() << 23 | info << 12);
      for (int i = 0; i < values.size(); ) {
         int v = values.get(i);
         if (v > -128 && v < 128) {
            data.writeByte(v);
            i++;
            continue;
         }
         int end = i;
         while (end < values.size() && (values.get(end) <= -128 || values.get(end) >= 128)) {
            end++;
         }
         data.writeByte(-128);
         data.writeShort(0x1000 | end - i);
         for (; i < end; i++) {
            data.writeShort(values.get(i));
         }
      }
      return out.toByteArray();
   }

   /**
    * An image count, then per image its PNG chunks (signature and IEND left out): a chunk count,
    * then per chunk a 2-byte big-endian length, a type index, the data and its 4 CRC bytes.
    */
   static byte[] sheet(List<int[]> images) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(images.size());
      for (int[] image : images) {
         List<byte[]> parts = pngChunks(image[0], image[1], image[2]);
         out.write(parts.size());
         for (byte[] part : parts) {
            int length = part.length - 12;
            String type = new String(part, 4, 4, StandardCharsets.US_ASCII);
            out.write(length >> 8);
            out.write(length);
            for (int t = 1; t < CHUNK_TYPES.length; t++) {
               if (type.equals(CHUNK_TYPES[t])) {
                  out.write(t);
               }
            }
            out.write(part, 8, length + 4);
         }
      }
      return out.toByteArray();
   }

   static byte[] png(int width, int height, int argb) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});
      for (byte[] part : pngChunks(width, height, argb)) {
         out.write(part);
      }
      out.write(pngChunk("IEND", new byte[0]));
      return out.toByteArray();
   }

   /** IHDR (8-bit RGBA) and IDAT of an image filled with one colour. */
   static List<byte[]> pngChunks(int width, int height, int argb) throws IOException {
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      DataOutputStream h = new DataOutputStream(header);
      h.writeInt(width);
      h.writeInt(height);
      h.write(new byte[]{8, 6, 0, 0, 0});

      byte[] raw = new byte[height * (1 + width * 4)];
      for (int y = 0, p = 0; y < height; y++) {
         raw[p++] = 0;
         for (int x = 0; x < width; x++) {
            raw[p++] = (byte) (argb >> 16);
            raw[p++] = (byte) (argb >> 8);
            raw[p++] = (byte) argb;
            raw[p++] = (byte) (argb >>> 24);
         }
      }
      Deflater deflater = new Deflater(9);
      deflater.setInput(raw);
      deflater.finish();
      ByteArrayOutputStream idat = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      while (!deflater.finished()) {
         idat.write(buffer, 0, deflater.deflate(buffer));
      }

      List<byte[]> parts = new ArrayList<>();
      parts.add(pngChunk("IHDR", header.toByteArray()));
      parts.add(pngChunk("IDAT", idat.toByteArray()));
      return parts;
   }

   /** Length, type, data and the CRC of type and data. */
   static byte[] pngChunk(String type, byte[] data) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(out);
      byte[] tag = type.getBytes(StandardCharsets.US_ASCII);
      d.writeInt(data.length);
      d.write(tag);
      d.write(data);
      CRC32 crc = new CRC32();
      crc.update(tag);
      crc.update(data);
      d.writeInt((int) crc.getValue());
      return out.toByteArray();
   }
}
