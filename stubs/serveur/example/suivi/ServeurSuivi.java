/*
 * Stand-in for the tracking server at https://suivi.example/, which can't be had here. Written from
 * what SuiviService sends and reads, nothing more. It serves HTTPS on 127.0.0.1:443 inside the JVM
 * that runs the app (the start and the tests), with the certificate the build makes.
 *
 * Settings (system properties on the Maven command line, or the Properties a test gives):
 *   serveur.jetons     tokens it has issued, comma-separated (default: essai)
 *   serveur.refuses    tokens it refuses with 403, comma-separated (default: none)
 *   serveur.heures     service hours HH:MM-HH:MM, local time (default: 07:00-19:00)
 *   serveur.intervalle interval it hands out, in seconds (default: 60)
 *   serveur.rotation   true: each accepted request gets a new token (default: false)
 *   serveur.cles, serveur.cles.mdp  the PKCS12 key store and its password (set by pom.xml)
 * It reads System.currentTimeMillis, which under Robolectric follows the app's clock (its package
 * is instrumented, see robolectric.properties).
 */
package example.suivi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServeurSuivi {
    private final Set<String> jetons = new HashSet<>();
    private final Set<String> refuses = new HashSet<>();
    private final LocalTime debut;
    private final LocalTime fin;
    private final int intervalle;
    private final boolean rotation;
    /** Points stored under the token that sent them (moved along when the token rotates). */
    private final Map<String, List<JSONObject>> points = new HashMap<>();
    private final SecureRandom hasard = new SecureRandom();
    private HttpsServer serveur;

    public ServeurSuivi(Properties reglages) {
        jetons.addAll(liste(reglages.getProperty("serveur.jetons", "essai")));
        refuses.addAll(liste(reglages.getProperty("serveur.refuses", "")));
        String[] heures = reglages.getProperty("serveur.heures", "07:00-19:00").split("-");
        debut = LocalTime.parse(heures[0]);
        fin = LocalTime.parse(heures[1]);
        intervalle = Integer.parseInt(reglages.getProperty("serveur.intervalle", "60"));
        rotation = Boolean.parseBoolean(reglages.getProperty("serveur.rotation", "false"));
    }

    private static List<String> liste(String valeur) {
        List<String> l = new ArrayList<>(Arrays.asList(valeur.split(",")));
        l.remove("");
        return l;
    }

    public void demarrer() throws Exception {
        char[] mdp = System.getProperty("serveur.cles.mdp", "").toCharArray();
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("serveur.cles", "target/suivi.p12"))) {
            cles.load(in, mdp);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(cles, mdp);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serveur.createContext("/", this::repondre);
        serveur.start();
    }

    public void arreter() {
        serveur.stop(0);
    }

    /** The points stored under this token, oldest first. */
    public synchronized List<JSONObject> points(String jeton) {
        return new ArrayList<>(points.getOrDefault(jeton, List.of()));
    }

    private void repondre(HttpExchange echange) throws IOException {
        String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String entete = echange.getRequestHeaders().getFirst("Authorization");
        String jeton = entete != null && entete.startsWith("Bearer ") ? entete.substring(7) : null;
        int code;
        String reponse = "";
        synchronized (this) {
            if (!"POST".equals(echange.getRequestMethod())) {
                code = 405;
            } else if (jeton != null && refuses.contains(jeton)) {
                code = 403;
            } else if (jeton == null || !jetons.contains(jeton)) {
                code = 401;
            } else {
                List<JSONObject> lot = lot(corps);
                if (lot == null) {
                    code = 422;
                } else {
                    code = 200;
                    reponse = accepter(jeton, lot).toString();
                }
            }
        }
        System.out.println("[serveur] " + echange.getRequestMethod() + " " + echange.getRequestURI()
            + " -> " + code + " " + reponse);
        byte[] octets = reponse.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", "application/json");
        echange.sendResponseHeaders(code, octets.length == 0 ? -1 : octets.length);
        try (OutputStream os = echange.getResponseBody()) {
            os.write(octets);
        }
    }

    /** The batch's points, or null when the body is not JSON, has no points array or a bad point. */
    private static List<JSONObject> lot(String corps) {
        try {
            JSONArray tableau = new JSONObject(corps).getJSONArray("points");
            List<JSONObject> lot = new ArrayList<>();
            for (int i = 0; i < tableau.length(); i++) {
                JSONObject pt = tableau.getJSONObject(i);
                if (Math.abs(pt.getDouble("lat")) > 90 || Math.abs(pt.getDouble("lng")) > 180) return null;
                lot.add(pt);
            }
            return lot;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject accepter(String jeton, List<JSONObject> lot) {
        List<JSONObject> stockes = points.computeIfAbsent(jeton, j -> new ArrayList<>());
        for (JSONObject pt : lot) {
            stockes.add(pt);
            System.out.println("[serveur] point de " + jeton + " : " + pt);
        }
        LocalDateTime maintenant = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(System.currentTimeMillis()), ZoneId.systemDefault());
        LocalTime heure = maintenant.toLocalTime();
        boolean enService = !heure.isBefore(debut) && heure.isBefore(fin);
        JSONObject reponse = new JSONObject();
        try {
            reponse.put("en_service", enService);
            reponse.put("intervalle", intervalle);
            if (!enService) {
                LocalDateTime reprise = maintenant.toLocalDate().atTime(debut);
                if (!reprise.isAfter(maintenant)) reprise = reprise.plusDays(1);
                reponse.put("attente", Duration.between(maintenant, reprise).getSeconds());
                reponse.put("message", "reprise le " + reprise.toLocalDate() + " à " + debut);
            }
            if (rotation) {
                String nouveau = Long.toHexString(hasard.nextLong()) + Long.toHexString(hasard.nextLong());
                jetons.remove(jeton);
                jetons.add(nouveau);
                points.put(nouveau, points.remove(jeton));
                reponse.put("nouveau_jeton", nouveau);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return reponse;
    }
}
