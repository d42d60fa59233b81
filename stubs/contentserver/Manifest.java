/*
 * Part of the content server stand-in (see ContentServer): makes the manifest.xml of a content
 * folder (an article's or a dynamic banner's) that has none, in the form the client's
 * articlemodel/parser/DynamicContentManifestXmlSaxParser reads: the index (index.html as
 * text/html, else article.xml), the overlays file (overlays.xml) and every file as a resource
 * with its length and hex md5.
 */
package contentserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class Manifest {

	static final String FORMAT_VERSION = "3.0.0";
	static final String TARGET_VIEWER = "30.0.0";

	private Manifest() {
	}

	static String build(File folder) throws IOException {
		List<String> files = new ArrayList<>();
		list(folder, "", files);
		Collections.sort(files);
		long modified = folder.lastModified();
		for (String f : files)
			modified = Math.max(modified, new File(folder, f).lastModified());

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<manifest version=\"").append(FORMAT_VERSION).append("\" targetViewer=\"").append(TARGET_VIEWER)
				.append("\" dateModified=\"").append(isoDate(modified)).append("\">\n");
		if (files.contains("index.html"))
			sb.append("  <index type=\"text/html\" href=\"index.html\"/>\n");
		else if (files.contains("article.xml"))
			sb.append("  <index type=\"application/xml\" href=\"article.xml\"/>\n");
		if (files.contains("overlays.xml"))
			sb.append("  <overlays href=\"overlays.xml\"/>\n");
		sb.append("  <resources>\n");
		for (String f : files) {
			byte[] data = Files.readAllBytes(new File(folder, f).toPath());
			sb.append("    <resource href=\"").append(escape(f)).append("\" type=\"").append(mimeType(f))
					.append("\" length=\"").append(data.length).append("\" md5=\"").append(ContentServer.md5Hex(data)).append("\"/>\n");
		}
		sb.append("  </resources>\n</manifest>\n");
		return sb.toString();
	}

	private static void list(File dir, String prefix, List<String> out) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File c : children) {
			if (c.getName().startsWith("."))
				continue;
			if (c.isDirectory())
				list(c, prefix + c.getName() + "/", out);
			else if (!(prefix.isEmpty() && c.getName().equals("manifest.xml")))
				out.add(prefix + c.getName());
		}
	}

	static String mimeType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
		if (n.endsWith(".xml")) return "application/xml";
		if (n.endsWith(".json")) return "application/json";
		if (n.endsWith(".js")) return "application/javascript";
		if (n.endsWith(".css")) return "text/css";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".svg")) return "image/svg+xml";
		if (n.endsWith(".pdf")) return "application/pdf";
		if (n.endsWith(".mp4")) return "video/mp4";
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".txt")) return "text/plain";
		return "application/octet-stream";
	}

	private static String isoDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
