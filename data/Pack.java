import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// Packs data/ into src/main/resources: 1.bin (chunk 0 texts, 1..11 maps 0..10, 12 frames) behind
// an index of 25 little-endian (offset, length) pairs, and the blank placeholder images 0..7.png
// (one flat colour each) and silent sounds 0, 1 and 4.wav. Run from the repo: java data/Pack.java
public class Pack {
	static final int[] COLOURS = { 0xe0e0e0, 0xe0c000, 0x3060e0, 0xe03030,
			0xe08020, 0xc040c0, 0x808080, 0x40c040 };

	public static void main(String[] args) throws Exception {
		byte[][] chunks = new byte[25][];
		int[][] sizes = new int[8][2];

		// texts: CR LF line ends, a blank line after each block
		StringBuilder text = new StringBuilder();

		for (String line : Files.readAllLines(Path.of("data/texts.txt")))
			if (!line.startsWith("//"))
				text.append(line).append("\r\n");

		chunks[0] = text.toString().getBytes("ISO-8859-1");

		// maps: width, height, visual layer, collision layer
		for (int m = 0; m < 11; m++) {
			List<String> rows = Files.readAllLines(Path.of("data/map" + m + ".txt"));
			// The width comes from the first row, so every later row must be at least that long or
			// charAt throws.
			int w = rows.get(0).length();
			int h = rows.size();
			byte[] map = new byte[2 + 2 * w * h];

			// Width and height take one byte each and loadMap reads them signed, so each must stay
			// below 128. Both layers together must fit the 4096-byte tileMap.
			map[0] = (byte) w;
			map[1] = (byte) h;

			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					// '#' wall, 'o' low block (shots fly over), 2 4 6 8 diagonal halves
					char c = rows.get(y).charAt(x);
					int i = 2 + y * w + x;

					map[i] = (byte) (c == '#' ? 1 : c == 'o' ? 9 : c == '.' ? 0 : c - '0');
					// In the collision layer '#' is 33 and 'o' is 1. Other cells copy the visual
					// value, so '4' is 4 in both layers.
					map[i + w * h] = (byte) (c == '#' ? 33 : c == 'o' ? 1 : map[i]);
				}

			chunks[m + 1] = map;
		}

		// frames: word a image << 24 | x << 12 | y, word b w << 24 | h << 16 | hotx << 8 | hoty
		ByteArrayOutputStream frames = new ByteArrayOutputStream();

		for (String line : Files.readAllLines(Path.of("data/frames.txt"))) {
			if (line.startsWith("#"))
				continue;

			String[] f = line.trim().split("\\s+");
			int[] v = new int[9];

			for (int i = 0; i < 9; i++)
				v[i] = Integer.parseInt(f[i]);

			for (int n = v[0]; n <= v[1]; n++) {
				// Frames v[0]..v[1] lie side by side, each v[5] wide, starting at x v[3]. With
				// v[3] 0 and width 16, the third frame sits at x 32.
				int x = v[3] + (n - v[0]) * v[5];

				writeInt(frames, v[2] << 24 | x << 12 | v[4]);
				// Hotspots are masked so a negative one stays in its own byte. Width and height
				// must each stay below 256.
				writeInt(frames, v[5] << 24 | v[6] << 16 | (v[7] & 255) << 8 | v[8] & 255);
				// Each image grows to hold its farthest frame. Every image but 6, which is sized
				// below, needs at least one frame, since BufferedImage rejects a zero size.
				sizes[v[2]][0] = Math.max(sizes[v[2]][0], x + v[5]);
				sizes[v[2]][1] = Math.max(sizes[v[2]][1], v[4] + v[6]);
			}
		}

		chunks[12] = frames.toByteArray();

		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		// The index is 25 pairs of two 4-byte ints, 200 bytes, so the first chunk starts at offset
		// 200.
		int offset = 200;

		for (int i = 0; i < 25; i++) {
			int length = chunks[i] == null ? 0 : chunks[i].length;

			// An absent or empty chunk is listed as offset 0, length 0.
			writeInt(bin, length == 0 ? 0 : offset);
			writeInt(bin, length);
			offset += length;
		}

		for (byte[] chunk : chunks)
			if (chunk != null)
				bin.write(chunk);

		Files.write(Path.of("src/main/resources/1.bin"), bin.toByteArray());

		// image 6 is the tile sheet: tile n at column n & 15, row n >> 4
		sizes[6] = new int[] { 256, 16 };

		for (int i = 0; i < 8; i++) {
			BufferedImage image = new BufferedImage(sizes[i][0], sizes[i][1],
					BufferedImage.TYPE_INT_RGB);

			for (int y = 0; y < sizes[i][1]; y++)
				for (int x = 0; x < sizes[i][0]; x++)
					image.setRGB(x, y, COLOURS[i]);

			ImageIO.write(image, "png", new File("src/main/resources/" + i + ".png"));
		}

		// a tenth of a second of silence each: 0 the music, 1 a shot, 4 a kill
		AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
		// 8000 samples a second for a tenth of a second gives 800 one-byte samples. 128 is the
		// midpoint of unsigned 8-bit audio.
		byte[] silence = new byte[800];

		java.util.Arrays.fill(silence, (byte) 128);

		for (int id : new int[] { 0, 1, 4 })
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format,
					800), AudioFileFormat.Type.WAVE, new File("src/main/resources/" + id + ".wav"));
	}

	/**
	 * Little-endian, low byte first. write keeps only the low 8 bits of each shifted value.
	 */
	static void writeInt(ByteArrayOutputStream out, int v) {
		for (int i = 0; i < 4; i++)
			out.write(v >> 8 * i);
	}
}
