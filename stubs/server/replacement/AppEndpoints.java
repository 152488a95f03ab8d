/*
 * Replacement of the provider's app endpoints: /hello.ashx (the app versions, from config "mv", "cv"
 * and "rn"), /remove.ashx (account removal), /feedback.ashx and /download.ashx (attachments,
 * scaled down to the asked size when they are images).
 */
package replacement;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONObject;

public class AppEndpoints {

	public static void register(final ProviderServer server) {
		server.register("/hello.ashx", request -> {
			if (!"and".equals(request.param("os"))) {
				return ProviderServer.Response.ok("400");
			}
			JSONObject json = new JSONObject();
			json.put("mv", server.config.getOrDefault("mv", "1.0"));
			json.put("cv", server.config.getOrDefault("cv", "1.0"));
			json.put("rn", server.config.getOrDefault("rn", ""));
			return ProviderServer.Response.json(json.toString());
		});
		server.register("/remove.ashx", request -> {
			ProviderServer.User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			server.users.remove(user.login);
			return ProviderServer.Response.ok("200");
		});
		server.register("/feedback.ashx", request -> {
			ProviderServer.User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			String message = request.param("msg");
			if (message == null || message.trim().isEmpty()) {
				return ProviderServer.Response.ok("400");
			}
			String entry = String.format("%s %s (%s, app %s): %s", request.param("os"), request.param("osvn"),
					request.param("d"), request.param("vvn"), message);
			user.data.merge("feedback", entry, (old, added) -> old + "\n" + added);
			return ProviderServer.Response.ok("200");
		});
		server.register("/download.ashx", request -> {
			ProviderServer.Attachment attachment = request.param("id") == null ? null
					: server.attachments.get(request.param("id"));
			String login = request.param("l");
			if (request.header("Authorization") == null) {
				return ProviderServer.unauthorized();
			}
			if (attachment == null || attachment.data == null
					|| !(attachment.owner.equals(login) || attachment.participants.contains(login))) {
				return ProviderServer.Response.text(404, "404");
			}
			int width = request.param("w") == null ? 0 : Integer.parseInt(request.param("w"));
			int height = request.param("h") == null ? 0 : Integer.parseInt(request.param("h"));
			ProviderServer.Response response = new ProviderServer.Response(200, scale(attachment.data, width, height));
			response.headers.put("Content-Type", "application/octet-stream");
			return response;
		});
	}

	/** An image larger than width x height, scaled down to fit in it; anything else as it is. */
	static byte[] scale(byte[] data, int width, int height) throws Exception {
		if (width <= 0 || height <= 0) {
			return data;
		}
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext()) {
			return data;
		}
		ImageReader reader = readers.next();
		reader.setInput(in);
		BufferedImage image = reader.read(0);
		double ratio = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		if (ratio >= 1) {
			return data;
		}
		int w = Math.max(1, (int) (image.getWidth() * ratio));
		int h = Math.max(1, (int) (image.getHeight() * ratio));
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		scaled.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, reader.getFormatName(), out);
		return out.toByteArray();
	}
}
