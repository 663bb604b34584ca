package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.TestHost;

@RunWith(RobolectricTestRunner.class)
public class FileEncryptTest {

	@Rule
	public TestHost host = new TestHost();
	private EUExEMM emm;
	private File file;
	/**
	 * Multi-byte and ASCII text with a newline, compared byte for byte after each round trip.
	 */
	private final byte[] plain = "机密 secret text, line 1\nline 2".getBytes(StandardCharsets.UTF_8);

	@Before
	public void setUp() throws Exception {
		emm = new EUExEMM(host.activity, host.view);
		file = new File(host.view.getCurrentWidget().m_widgetPath, "data/secret.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), plain);
	}

	private String js(String method, String cb, String... params) throws Exception {
		return EMMAccountTest.js(host, emm, method, cb, params);
	}

	@Test
	public void encryptInPlaceAndDecryptBothWays() throws Exception {
		String path = file.getAbsolutePath();
		assertEquals(path, js("fileEncrypt", "cbFileEncrypt", "wgt://data/secret.txt"));
		// After encryption, the ASCII word no longer appears in the file.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("secret"));

		File copy = new File(file.getParentFile(), "copy.txt");
		// Decrypting to another target leaves the source encrypted and writes the plain bytes to
		// the copy, whose path is returned.
		assertEquals(copy.getAbsolutePath(), js("fileDecrypt", "cbFileDecrypt", path, "wgt://data/copy.txt"));
		assertArrayEquals(plain, Files.readAllBytes(copy.toPath()));

		assertEquals(path, js("fileDecrypt", "cbFileDecrypt", "wgt://data/secret.txt", path));
		assertArrayEquals(plain, Files.readAllBytes(file.toPath()));

		// A second round trip on the same file, with absolute paths, restores the original bytes
		// again.
		assertEquals(path, js("fileEncrypt", "cbFileEncrypt", path));
		assertEquals(path, js("fileDecrypt", "cbFileDecrypt", path, path));
		assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void relativePathOrFailureGivesEmpty() throws Exception {
		assertEquals("", js("fileEncrypt", "cbFileEncrypt", "data/secret.txt"));
		assertEquals("", js("fileDecrypt", "cbFileDecrypt", "data/secret.txt", file.getAbsolutePath()));
		// A missing file also gives an empty string.
		assertEquals("", js("fileEncrypt", "cbFileEncrypt", file.getAbsolutePath() + ".missing"));
		// a file that was never encrypted does not decrypt, and stays as it was
		assertEquals("", js("fileDecrypt", "cbFileDecrypt", file.getAbsolutePath(), file.getAbsolutePath()));
		assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
		// nor does an encrypted file with one byte changed
		assertEquals(file.getAbsolutePath(), js("fileEncrypt", "cbFileEncrypt", file.getAbsolutePath()));
		byte[] changed = Files.readAllBytes(file.toPath());
		// Flips the lowest bit of the first byte of the encrypted file.
		changed[0] ^= 1;
		Files.write(file.toPath(), changed);
		assertEquals("", js("fileDecrypt", "cbFileDecrypt", file.getAbsolutePath(), file.getAbsolutePath()));
		// The failed decryption leaves the altered bytes as they were.
		assertArrayEquals(changed, Files.readAllBytes(file.toPath()));
	}
}
