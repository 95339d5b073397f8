/*
 * Stand-in for the AEM / LiveCycle server, for running and testing the plugin's goals here; it is
 * not the real server. One program on the JDK's HTTP server that keeps its repository as files under
 * a data folder and serves, on each of its ports:
 * - the forms manager, .../libs/fd/fm/content/manage.json (with or without /lc);
 * - the package manager: a POST of a package path with cmd=build builds that package from the
 *   repository, a GET of the package path returns it;
 * - the application manager that the client SDK stand-in calls, under /applications/.
 * Accepted Basic credentials: admin/admin and administrator/password.
 * Run: StandInServer [dataFolder [port ...]], by default stand-in-data 4502 8080.
 */
package com.evralor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;

public class StandInServer implements HttpHandler {

	private static final Map<String, String> USERS = Map.of("admin", "admin", "administrator", "password");

	private static final String FORMS_MANAGER = "/libs/fd/fm/content/manage.json";

	private static final String APPLICATIONS = "/applications/";

	private final Path repository;
	private final Path uploads;
	private final Path packages;
	private final Path applications;

	public StandInServer(Path data) {
		repository = data.resolve("repository");
		uploads = data.resolve("uploads");
		packages = data.resolve("packages");
		applications = data.resolve("applications");
	}

	public static void main(String[] args) throws IOException {
		Path data = Paths.get(args.length > 0 ? args[0] : "stand-in-data");
		List<String> ports = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of("4502", "8080");
		for (String port : ports) {
			start(data, Integer.parseInt(port));
			System.out.println("Stand-in server on http://localhost:" + port + ", data in " + data.toAbsolutePath());
		}
	}

	/**
	 * Starts the stand-in on the loopback address; port 0 takes a free port.
	 */
	public static HttpServer start(Path data, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new StandInServer(data));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
				answer(exchange, 401, "Unauthorized".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			if (path.endsWith(FORMS_MANAGER)) {
				formsManager(exchange, params);
			} else if (path.startsWith(APPLICATIONS)) {
				applicationManager(exchange, path.substring(APPLICATIONS.length()), params);
			} else if ("build".equals(params.get("cmd"))) {
				buildPackage(exchange, path);
			} else if (Files.isRegularFile(packages.resolve(path.substring(1)))) {
				answer(exchange, 200, Files.readAllBytes(packages.resolve(path.substring(1))));
			} else {
				answer(exchange, 404, ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
				.split(":", 2);
		return credentials.length == 2 && credentials[1].equals(USERS.get(credentials[0]));
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Reads the entries of a zip archive, directories left out, into a map by name, in order.
	 */
	private static Map<String, byte[]> entries(byte[] zip) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (!entry.isDirectory()) {
					entries.put(entry.getName(), in.readAllBytes());
				}
			}
		}
		return entries;
	}

	private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}

	/**
	 * uploadFormsPreview keeps the zip under a new fileId and lists its files; uploadForms writes the
	 * kept files under folderPath in the repository.
	 */
	private void formsManager(HttpExchange exchange, Map<String, String> params) throws Exception {
		byte[] file = null;
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/")) {
			RequestContext request = new RequestContext() {
				public String getCharacterEncoding() {
					return "UTF-8";
				}

				public String getContentType() {
					return contentType;
				}

				@Deprecated
				public int getContentLength() {
					return -1;
				}

				public InputStream getInputStream() {
					return exchange.getRequestBody();
				}
			};
			for (FileItemIterator items = new FileUpload().getItemIterator(request); items.hasNext();) {
				FileItemStream item = items.next();
				byte[] value = item.openStream().readAllBytes();
				if (item.isFormField()) {
					params.put(item.getFieldName(), new String(value, StandardCharsets.UTF_8));
				} else {
					file = value;
				}
			}
		}
		JSONObject json = new JSONObject();
		String fileId = params.get("fileId");
		if ("uploadFormsPreview".equals(params.get("func"))) {
			fileId = UUID.randomUUID().toString();
			Files.createDirectories(uploads);
			Files.write(uploads.resolve(fileId + ".zip"), file);
			JSONArray changes = new JSONArray();
			for (String name : entries(file).keySet()) {
				// A repository name can't hold these characters.
				boolean valid = !name.matches(".*[:*|\\[\\]].*");
				changes.put(new JSONObject().put("name", name).put("nameValid", String.valueOf(valid)));
			}
			json.put("changes", changes).put("fileId", fileId);
		} else if ("uploadForms".equals(params.get("func")) && fileId != null
				&& Files.isRegularFile(uploads.resolve(fileId + ".zip"))) {
			String folderPath = params.get("folderPath");
			for (Map.Entry<String, byte[]> entry : entries(Files.readAllBytes(uploads.resolve(fileId + ".zip"))).entrySet()) {
				Path target = repository.resolve(folderPath.substring(1)).resolve(entry.getKey());
				Files.createDirectories(target.getParent());
				Files.write(target, entry.getValue());
				json.put("lastUploadedAssetPath", folderPath + "/" + entry.getKey());
			}
		}
		answer(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds the package at path from the whole repository, as jcr_root/... entries, and answers the log.
	 */
	private void buildPackage(HttpExchange exchange, String path) throws IOException {
		Path target = packages.resolve(path.substring(1));
		Files.createDirectories(target.getParent());
		Files.createDirectories(repository);
		StringBuilder log = new StringBuilder("Building package " + path + "\n");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target));
				Stream<Path> files = Files.walk(repository)) {
			for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				String name = "jcr_root/" + repository.relativize(file).toString().replace('\\', '/');
				put(zip, name, Files.readAllBytes(file));
				log.append("A ").append(name).append('\n');
			}
		}
		answer(exchange, 200, log.append("Package built.\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Imports archives (their app.info names the application and version), deploys, exports and lists
	 * them, and keeps each application's runtime values.
	 */
	private void applicationManager(HttpExchange exchange, String call, Map<String, String> params) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String name = params.get("name");
		String answer;
		if (call.equals("import")) {
			byte[] appInfo = entries(body).get("app.info");
			if (appInfo == null) {
				answer(exchange, 400, "The archive holds no app.info".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Properties info = new Properties();
			info.load(new ByteArrayInputStream(appInfo));
			answer = info.getProperty("name") + "/" + info.getProperty("version");
			Files.createDirectories(applications.resolve(info.getProperty("name")));
			Files.write(applications.resolve(answer + ".zip"), body);
		} else if (call.equals("deploy")) {
			boolean imported = Files.isRegularFile(applications.resolve(name).resolve(params.get("version") + ".zip"));
			if (imported) {
				// Deploying here only writes an empty .deployed marker beside the archive. Nothing
				// in the archive is put to use, unlike on the LiveCycle server.
				Files.write(applications.resolve(name).resolve(params.get("version") + ".deployed"), new byte[0]);
			}
			answer = String.valueOf(imported);
		} else if (call.equals("export")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				for (String application : new String(body, StandardCharsets.UTF_8).split("\n")) {
					Path archive = applications.resolve(application + ".zip");
					if (!Files.isRegularFile(archive)) {
						answer(exchange, 404, ("Application not imported: " + application).getBytes(StandardCharsets.UTF_8));
						return;
					}
					for (Map.Entry<String, byte[]> entry : entries(Files.readAllBytes(archive)).entrySet()) {
						put(zip, entry.getKey(), entry.getValue());
					}
					put(zip, application.replace('/', '-') + ".zip", Files.readAllBytes(archive));
				}
			}
			answer(exchange, 200, out.toByteArray());
			return;
		} else if (call.equals("list")) {
			Files.createDirectories(applications);
			// One entry for each imported version, so an application of two versions is listed twice.
			try (Stream<Path> archives = Files.find(applications, 2, (path, attributes) -> path.toString().endsWith(".zip"))) {
				answer = archives.map(path -> path.getParent().getFileName().toString()).sorted().collect(Collectors.joining("\n"));
			}
		} else if (call.equals("runtime") && exchange.getRequestMethod().equals("POST")) {
			if (!Files.isRegularFile(applications.resolve(name).resolve(params.get("version") + ".zip"))) {
				answer(exchange, 404, ("Application not imported: " + name + "/" + params.get("version"))
						.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Files.write(applications.resolve(name).resolve("runtime.xml"), body);
			answer = "";
		} else if (call.equals("runtime") && Files.isDirectory(applications.resolve(name))) {
			Path values = applications.resolve(name).resolve("runtime.xml");
			// An application whose runtime values were never set has none.
			answer = Files.exists(values) ? Files.readString(values) : "<runtimeValues application=\"" + name + "\"/>";
		} else {
			answer(exchange, 404, ("Unknown call or application: " + call).getBytes(StandardCharsets.UTF_8));
			return;
		}
		answer(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}
}
