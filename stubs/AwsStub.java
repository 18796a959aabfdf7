/*
 * Stand-in for Amazon S3 and Amazon Cognito Identity, which can't be reached here: a small
 * HTTPS/1.1 server on 127.0.0.1:443 that the real AWS Android SDK talks to (stubs/hosts points the
 * AWS host names at this machine, stubs/aws-stub.p12 holds its certificate).
 *
 * Cognito (a sign-in service, not rebuilt): GetId issues an identity and
 * GetCredentialsForIdentity fresh random credentials.
 * S3: PUT stores an object's bytes as <storage>/<bucket>/<key>; multipart uploads (initiate, list
 * parts, upload part, complete, abort) keep their parts under <storage>/.uploads/<uploadId> and
 * are joined in part order on completion. Every stored body answers with the ETag of its MD5.
 *
 * Run from the project root: java stubs/AwsStub.java <storage folder>
 * (default target/s3-stub; it prints "listening" once it accepts connections).
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class AwsStub {
    private static final String S3_HOST = "s3.amazonaws.com";
    private static final char[] PASSWORD = "roadsensing".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File storage;

    private AwsStub(File storage) {
        this.storage = storage;
    }

    public static void main(String[] args) throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/aws-stub.p12")) {
            keystore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keystore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        AwsStub stub = new AwsStub(new File(args.length > 0 ? args[0] : "target/s3-stub"));
        stub.storage.mkdirs();
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("AwsStub listening on 127.0.0.1:443, storage " + stub.storage.getAbsolutePath());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            Thread thread = new Thread(() -> stub.serve(socket));
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** One keep-alive connection: requests in turn until the client closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null || requestLine.isEmpty()) {
                    return;
                }
                Map<String, String> headers = new HashMap<>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] parts = requestLine.split(" ");
                Response response;
                try {
                    response = headers.containsKey("x-amz-target")
                            ? cognito(headers.get("x-amz-target"), headers.get("host"), new String(body, StandardCharsets.UTF_8))
                            : s3(parts[0], parts[1], headers, body);
                } catch (Exception e) {
                    response = s3Error(500, "InternalError", String.valueOf(e));
                }
                response.write(out);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    // Cognito Identity

    private Response cognito(String target, String host, String body) {
        String region = host.replaceFirst("^cognito-identity\\.", "").replaceFirst("\\.amazonaws\\.com.*$", "");
        if (target.endsWith(".GetId")) {
            String pool = jsonString(body, "IdentityPoolId");
            if (pool == null || pool.isEmpty()) {
                return cognitoError("InvalidParameterException", "IdentityPoolId is required");
            }
            return json("{\"IdentityId\":\"" + region + ":" + UUID.randomUUID() + "\"}");
        }
        if (target.endsWith(".GetCredentialsForIdentity")) {
            // Cognito answers ResourceNotFoundException for an identity it never issued, while
            // this stub hands out credentials for any non-null IdentityId string, including one it
            // did not create.
            String identity = jsonString(body, "IdentityId");
            if (identity == null) {
                return cognitoError("InvalidParameterException", "IdentityId is required");
            }
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            return json("{\"IdentityId\":\"" + identity + "\",\"Credentials\":{\"AccessKeyId\":\"ASIA"
                    + random(8) + "\",\"SecretKey\":\"" + random(20) + "\",\"SessionToken\":\"" + random(32)
                    + "\",\"Expiration\":" + expiration + "}}");
        }
        return cognitoError("UnknownOperationException", target);
    }

    private static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Response json(String text) {
        return new Response(200, "application/x-amz-json-1.1", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Response cognitoError(String type, String message) {
        return new Response(400, "application/x-amz-json-1.1",
                ("{\"__type\":\"" + type + "\",\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    // S3

    private Response s3(String method, String target, Map<String, String> headers, byte[] body) throws Exception {
        // S3 checks the SigV4 signature in the Authorization header and refuses a request whose
        // signature does not match; this stub never reads that header, so any credentials pass.
        int question = target.indexOf('?');
        String path = URLDecoder.decode(question < 0 ? target : target.substring(0, question), StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        if (question >= 0) {
            for (String pair : target.substring(question + 1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String host = headers.getOrDefault("host", S3_HOST).replaceFirst(":\\d+$", "");
        String bucket;
        String key;
        if (host.endsWith("." + S3_HOST)) { // virtual-host style
            bucket = host.substring(0, host.length() - S3_HOST.length() - 1);
            key = path.substring(1);
        } else { // path style: /<bucket>/<key>
            int slash = path.indexOf('/', 1);
            bucket = path.substring(1, slash < 0 ? path.length() : slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        }
        if (bucket.isEmpty() || key.isEmpty() || key.contains("..")) {
            return s3Error(400, "InvalidRequest", "a bucket and an object key are required");
        }
        // Any bucket name is accepted and its folder is created on first write, whereas S3 answers
        // NoSuchBucket for a bucket that does not exist.
        File object = new File(new File(storage, bucket), key);
        String uploadId = query.get("uploadId");
        File upload = uploadId == null ? null : new File(new File(storage, ".uploads"), uploadId.replaceAll("[^\\w-]", ""));
        if (upload != null && !upload.isDirectory()) {
            return s3Error(404, "NoSuchUpload", "The specified upload does not exist.");
        }

        if (method.equals("PUT") && upload == null) {
            String md5 = headers.get("content-md5");
            if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(md5(body)))) {
                return s3Error(400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
            }
            object.getParentFile().mkdirs();
            Files.write(object.toPath(), body);
            return new Response(200, null, new byte[0]).header("ETag", "\"" + hex(md5(body)) + "\"");
        }
        if (method.equals("POST") && query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            new File(new File(storage, ".uploads"), id).mkdirs();
            return xml("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + escape(key)
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        }
        if (method.equals("PUT")) {
            int number = Integer.parseInt(query.getOrDefault("partNumber", "0"));
            if (number < 1 || number > 10000) {
                return s3Error(400, "InvalidArgument", "Part number must be an integer between 1 and 10000.");
            }
            Files.write(new File(upload, String.valueOf(number)).toPath(), body);
            return new Response(200, null, new byte[0]).header("ETag", "\"" + hex(md5(body)) + "\"");
        }
        // Only an upload's part list is served here: a GET without uploadId does not return the
        // object's bytes as S3 would.
        if (method.equals("GET")) {
            StringBuilder parts = new StringBuilder();
            for (Map.Entry<Integer, File> part : parts(upload).entrySet()) {
                byte[] bytes = Files.readAllBytes(part.getValue().toPath());
                parts.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><ETag>\"")
                        .append(hex(md5(bytes))).append("\"</ETag><Size>").append(bytes.length).append("</Size></Part>");
            }
            return xml("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + escape(key) + "</Key><UploadId>"
                    + uploadId + "</UploadId><IsTruncated>false</IsTruncated>" + parts + "</ListPartsResult>");
        }
        if (method.equals("POST")) {
            Map<Integer, File> stored = parts(upload);
            Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body, StandardCharsets.UTF_8));
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            ByteArrayOutputStream digests = new ByteArrayOutputStream();
            int count = 0;
            // Parts are joined in the order the request lists them, and only their numbers are
            // read; S3 instead rejects parts out of ascending order (InvalidPartOrder), a listed
            // ETag that differs from the stored part (InvalidPart) and any part but the last under
            // 5 MiB (EntityTooSmall).
            while (m.find()) {
                File part = stored.get(Integer.parseInt(m.group(1)));
                if (part == null) {
                    return s3Error(400, "InvalidPart", "One or more of the specified parts could not be found.");
                }
                byte[] bytes = Files.readAllBytes(part.toPath());
                joined.write(bytes);
                digests.write(md5(bytes));
                count++;
            }
            object.getParentFile().mkdirs();
            Files.write(object.toPath(), joined.toByteArray());
            deleteUpload(upload);
            return xml("<CompleteMultipartUploadResult><Location>https://" + S3_HOST + "/" + bucket + "/" + escape(key)
                    + "</Location><Bucket>" + bucket + "</Bucket><Key>" + escape(key) + "</Key><ETag>\""
                    + hex(md5(digests.toByteArray())) + "-" + count + "\"</ETag></CompleteMultipartUploadResult>");
        }
        // S3 also deletes a stored object on a DELETE without uploadId, which here falls through
        // to 405 MethodNotAllowed.
        if (method.equals("DELETE") && upload != null) {
            deleteUpload(upload);
            return new Response(204, null, new byte[0]);
        }
        return s3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    /** The parts of an upload, by part number. */
    private static Map<Integer, File> parts(File upload) {
        Map<Integer, File> parts = new TreeMap<>();
        for (File part : upload.listFiles()) {
            parts.put(Integer.parseInt(part.getName()), part);
        }
        return parts;
    }

    private static void deleteUpload(File upload) {
        for (File part : upload.listFiles()) {
            part.delete();
        }
        upload.delete();
    }

    private static Response xml(String text) {
        return new Response(200, "application/xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8));
    }

    private static Response s3Error(int status, String code, String message) {
        return new Response(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + escape(message) + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    // helpers

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] md5(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("MD5").digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b).toUpperCase();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static final class Response {
        final int status;
        final Map<String, String> headers = new TreeMap<>();
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
            headers.put("x-amz-request-id", random(8));
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void write(OutputStream out) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\n");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        }
    }
}
