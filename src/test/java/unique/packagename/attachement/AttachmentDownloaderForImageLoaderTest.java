/*
 * Checks that the image loader's network stream for an attachment enforces both access and size. A
 * 40x20 PNG is stored on a local ProviderServer as an attachment owned by bob. download switches
 * the configured user and fetches it with width and height 10. A participant gets the image scaled
 * down with its 2:1 proportions kept, while for a non-participant ImageIO finds nothing it can
 * read as an image.
 */
package unique.packagename.attachement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.AppEndpoints;
import replacement.ProviderServer;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloaderForImageLoaderTest {

	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		server = new ProviderServer().start();
		AppEndpoints.register(server);
		server.addUser("alice", "secret");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		server.attachments.put("a1", new ProviderServer.Attachment("bob", png.toByteArray()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Only the user name is rewritten before each fetch, so successive calls act as different
	 * users against the same attachment.
	 */
	private BufferedImage download(String login) throws Exception {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_user_name", login);
		editor.commit();
		InputStream in = new AttachmentDownloaderForImageLoader(VippieApplication.getContext())
				.getStreamFromNetwork(server.getBaseUrl() + "download.ashx?id=a1&width=10&height=10", null);
		return ImageIO.read(in);
	}

	@Test
	public void participantGetsTheImageScaledToTheAskedSizeOthersNone() throws Exception {
		// alice may fetch the attachment only after she is added as a participant.
		server.attachments.get("a1").participants.add("alice");
		BufferedImage image = download("alice");
		// Fitting 40x20 into a 10x10 box scales both sides by 10/40 = 0.25, which gives 10x5.
		assertEquals(10, image.getWidth());
		assertEquals(5, image.getHeight());

		assertNull(download("carol"));
	}
}
