// Stand-in for Hebcal's REST API (hebcal.com), for the two calls of the app's HebcalApi:
//   /hebcal/?v=1&cfg=json&...&month=x&year=Y&latitude=&longitude=&tzid=&lg=   a whole Gregorian year
//   /shabbat?cfg=json&leyning=off&geo=pos&m=50&latitude=&longitude=&tzid=&lg=&gy=&gm=&gd=
//                                   from that date to the following Saturday; a Saturday answers its
//                                   Shabbat from the Friday before, candle lighting included
// Items (candles, havdalah, parashat, holiday, roshchodesh) are computed with KosherJava zmanim for the
// given place and zone, with English titles (lg=hu answers the same); diaspora schedule unless the zone
// is Asia/Jerusalem.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kosherjava.zmanim.ZmanimCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar.Parsha;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import com.kosherjava.zmanim.util.GeoLocation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class HebcalHandler implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIMED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Both offsets are fixed here. The request's m= (havdalah minutes) and b= (candle-lighting
     * minutes) parameters are ignored, whereas Hebcal takes havdalah minutes from m and
     * candle-lighting minutes from b.
     */
    private static final int CANDLES_MINUTES = 18, HAVDALAH_MINUTES = 50;

    /** The 54 parshiyot in JewishCalendar.Parsha order: name|torah|haftarah|maftir. */
    private static final String[] PARSHIYOT = """
            Bereshit|Genesis 1:1-6:8|Isaiah 42:5-43:10|Genesis 6:5-8
            Noach|Genesis 6:9-11:32|Isaiah 54:1-55:5|Genesis 11:29-32
            Lech-Lecha|Genesis 12:1-17:27|Isaiah 40:27-41:16|Genesis 17:24-27
            Vayera|Genesis 18:1-22:24|II Kings 4:1-37|Genesis 22:20-24
            Chayei Sara|Genesis 23:1-25:18|I Kings 1:1-31|Genesis 25:16-18
            Toldot|Genesis 25:19-28:9|Malachi 1:1-2:7|Genesis 28:7-9
            Vayetzei|Genesis 28:10-32:3|Hosea 12:13-14:10|Genesis 32:1-3
            Vayishlach|Genesis 32:4-36:43|Obadiah 1:1-21|Genesis 36:40-43
            Vayeshev|Genesis 37:1-40:23|Amos 2:6-3:8|Genesis 40:20-23
            Miketz|Genesis 41:1-44:17|I Kings 3:15-4:1|Genesis 44:14-17
            Vayigash|Genesis 44:18-47:27|Ezekiel 37:15-28|Genesis 47:25-27
            Vayechi|Genesis 47:28-50:26|I Kings 2:1-12|Genesis 50:23-26
            Shemot|Exodus 1:1-6:1|Isaiah 27:6-28:13; 29:22-23|Exodus 5:22-6:1
            Vaera|Exodus 6:2-9:35|Ezekiel 28:25-29:21|Exodus 9:33-35
            Bo|Exodus 10:1-13:16|Jeremiah 46:13-28|Exodus 13:14-16
            Beshalach|Exodus 13:17-17:16|Judges 4:4-5:31|Exodus 17:14-16
            Yitro|Exodus 18:1-20:23|Isaiah 6:1-7:6; 9:5-6|Exodus 20:19-23
            Mishpatim|Exodus 21:1-24:18|Jeremiah 34:8-22; 33:25-26|Exodus 24:16-18
            Terumah|Exodus 25:1-27:19|I Kings 5:26-6:13|Exodus 27:17-19
            Tetzaveh|Exodus 27:20-30:10|Ezekiel 43:10-27|Exodus 30:8-10
            Ki Tisa|Exodus 30:11-34:35|I Kings 18:1-39|Exodus 34:33-35
            Vayakhel|Exodus 35:1-38:20|I Kings 7:40-50|Exodus 38:18-20
            Pekudei|Exodus 38:21-40:38|I Kings 7:51-8:21|Exodus 40:34-38
            Vayikra|Leviticus 1:1-5:26|Isaiah 43:21-44:23|Leviticus 5:20-26
            Tzav|Leviticus 6:1-8:36|Jeremiah 7:21-8:3; 9:22-23|Leviticus 8:33-36
            Shmini|Leviticus 9:1-11:47|II Samuel 6:1-7:17|Leviticus 11:45-47
            Tazria|Leviticus 12:1-13:59|II Kings 4:42-5:19|Leviticus 13:55-59
            Metzora|Leviticus 14:1-15:33|II Kings 7:3-20|Leviticus 15:31-33
            Achrei Mot|Leviticus 16:1-18:30|Ezekiel 22:1-16|Leviticus 18:28-30
            Kedoshim|Leviticus 19:1-20:27|Amos 9:7-15|Leviticus 20:25-27
            Emor|Leviticus 21:1-24:23|Ezekiel 44:15-31|Leviticus 24:21-23
            Behar|Leviticus 25:1-26:2|Jeremiah 32:6-27|Leviticus 25:55-26:2
            Bechukotai|Leviticus 26:3-27:34|Jeremiah 16:19-17:14|Leviticus 27:32-34
            Bamidbar|Numbers 1:1-4:20|Hosea 2:1-22|Numbers 4:17-20
            Nasso|Numbers 4:21-7:89|Judges 13:2-25|Numbers 7:87-89
            Beha'alotcha|Numbers 8:1-12:16|Zechariah 2:14-4:7|Numbers 12:14-16
            Sh'lach|Numbers 13:1-15:41|Joshua 2:1-24|Numbers 15:37-41
            Korach|Numbers 16:1-18:32|I Samuel 11:14-12:22|Numbers 18:30-32
            Chukat|Numbers 19:1-22:1|Judges 11:1-33|Numbers 21:34-22:1
            Balak|Numbers 22:2-25:9|Micah 5:6-6:8|Numbers 25:7-9
            Pinchas|Numbers 25:10-30:1|I Kings 18:46-19:21|Numbers 29:35-30:1
            Matot|Numbers 30:2-32:42|Jeremiah 1:1-2:3|Numbers 32:39-42
            Masei|Numbers 33:1-36:13|Jeremiah 2:4-28; 3:4|Numbers 36:11-13
            Devarim|Deuteronomy 1:1-3:22|Isaiah 1:1-27|Deuteronomy 3:20-22
            Vaetchanan|Deuteronomy 3:23-7:11|Isaiah 40:1-26|Deuteronomy 7:9-11
            Eikev|Deuteronomy 7:12-11:25|Isaiah 49:14-51:3|Deuteronomy 11:22-25
            Re'eh|Deuteronomy 11:26-16:17|Isaiah 54:11-55:5|Deuteronomy 16:13-17
            Shoftim|Deuteronomy 16:18-21:9|Isaiah 51:12-52:12|Deuteronomy 21:7-9
            Ki Teitzei|Deuteronomy 21:10-25:19|Isaiah 54:1-10|Deuteronomy 25:17-19
            Ki Tavo|Deuteronomy 26:1-29:8|Isaiah 60:1-22|Deuteronomy 29:6-8
            Nitzavim|Deuteronomy 29:9-30:20|Isaiah 61:10-63:9|Deuteronomy 30:15-20
            Vayeilech|Deuteronomy 31:1-31:30|Hosea 14:2-10; Micah 7:18-20; Joel 2:15-27|Deuteronomy 31:28-30
            Ha'azinu|Deuteronomy 32:1-32:52|II Samuel 22:1-51|Deuteronomy 32:48-52
            Vezot Haberakhah|Deuteronomy 33:1-34:12|Joshua 1:1-18|Numbers 29:35-30:1
            """.lines().toArray(String[]::new);

    /** The doubled parshiyot (Parsha.VAYAKHEL_PEKUDEI onwards), as their two single ones. */
    private static final Map<Parsha, Parsha[]> DOUBLES = Map.of(
            Parsha.VAYAKHEL_PEKUDEI, new Parsha[] {Parsha.VAYAKHEL, Parsha.PEKUDEI},
            Parsha.TAZRIA_METZORA, new Parsha[] {Parsha.TAZRIA, Parsha.METZORA},
            Parsha.ACHREI_MOS_KEDOSHIM, new Parsha[] {Parsha.ACHREI_MOS, Parsha.KEDOSHIM},
            Parsha.BEHAR_BECHUKOSAI, new Parsha[] {Parsha.BEHAR, Parsha.BECHUKOSAI},
            Parsha.CHUKAS_BALAK, new Parsha[] {Parsha.CHUKAS, Parsha.BALAK},
            Parsha.MATOS_MASEI, new Parsha[] {Parsha.MATOS, Parsha.MASEI},
            Parsha.NITZAVIM_VAYEILECH, new Parsha[] {Parsha.NITZAVIM, Parsha.VAYEILECH});

    private static final Map<Parsha, String> SPECIAL_SHABBATOT = Map.of(
            Parsha.SHKALIM, "Shekalim", Parsha.ZACHOR, "Zachor", Parsha.PARA, "Parah",
            Parsha.HACHODESH, "HaChodesh", Parsha.SHUVA, "Shuva", Parsha.SHIRA, "Shirah",
            Parsha.HAGADOL, "HaGadol", Parsha.CHAZON, "Chazon", Parsha.NACHAMU, "Nachamu");

    private static final String[] MONTHS = {"", "Nisan", "Iyyar", "Sivan", "Tamuz", "Av", "Elul",
            "Tishrei", "Cheshvan", "Kislev", "Tevet", "Sh'vat", "Adar", "Adar II"};
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        Map<String, Object> body = new LinkedHashMap<>();
        try {
            double latitude = Double.parseDouble(q.get("latitude"));
            double longitude = Double.parseDouble(q.get("longitude"));
            ZoneId zone = ZoneId.of(q.getOrDefault("tzid", "UTC"));
            LocalDate from, to;
            if (exchange.getRequestURI().getPath().startsWith("/shabbat")) {
                from = LocalDate.of(Integer.parseInt(q.get("gy")), Integer.parseInt(q.get("gm")), Integer.parseInt(q.get("gd")));
                to = from.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
                if (from.getDayOfWeek() == DayOfWeek.SATURDAY) from = from.minusDays(1);
            } else {
                from = LocalDate.of(Integer.parseInt(q.get("year")), 1, 1);
                to = from.withMonth(12).withDayOfMonth(31);
            }
            body.put("items", items(from, to, latitude, longitude, zone, !"off".equals(q.get("leyning"))));
        } catch (RuntimeException e) { // missing or malformed parameters
            status = 400;
            body.put("error", String.valueOf(e.getMessage()));
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static List<Map<String, Object>> items(LocalDate from, LocalDate to, double latitude, double longitude,
                                           ZoneId zone, boolean leyning) {
        ZmanimCalendar zmanim = new ZmanimCalendar(new GeoLocation("", latitude, longitude, TimeZone.getTimeZone(zone)));
        List<Map<String, Object>> items = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            JewishCalendar jc = new JewishCalendar(day);
            // Whether the Israel holiday and reading schedule applies depends only on the zone id
            // here. Hebcal chooses it from the i=on parameter instead, whatever tzid is sent.
            jc.setInIsrael("Asia/Jerusalem".equals(zone.getId()));
            jc.setUseModernHolidays(true);

            String[] holiday = holiday(jc);
            if (holiday != null) {
                Map<String, Object> item = item(holiday[0], day.toString(), "holiday", holiday[1]);
                item.put("yomtov", jc.isYomTovAssurBemelacha());
                items.add(item);
            }
            if (jc.getDayOfWeek() == 7 && SPECIAL_SHABBATOT.containsKey(jc.getSpecialShabbos())) {
                String name = "Shabbat " + SPECIAL_SHABBATOT.get(jc.getSpecialShabbos());
                items.add(item(name, day.toString(), "holiday", name + ", a Shabbat with a special additional reading."));
            }
            if (jc.isRoshChodesh()) {
                // The 30th day of a month is the first of the two days of the next month's Rosh Chodesh.
                String month = monthName(jc.getJewishDayOfMonth() == 30 ? new JewishCalendar(day.plusDays(1)) : jc);
                items.add(item("Rosh Chodesh " + month, day.toString(), "roshchodesh",
                        "Beginning of new Hebrew month of " + month + "."));
            }
            if (jc.getParshah() != Parsha.NONE) items.add(parashat(jc.getParshah(), day, leyning));

            zmanim.getCalendar().set(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
            Date sunset = zmanim.getSunset();
            if (sunset == null) continue; // no sunset (polar day or night)
            ZonedDateTime sunsetTime = sunset.toInstant().atZone(zone);
            if (jc.hasCandleLighting()) {
                // Before sunset on a weekday or Friday; after the day ends when it is itself Shabbat or Yom Tov.
                ZonedDateTime at = jc.isAssurBemelacha() && jc.getDayOfWeek() != 6
                        ? sunsetTime.plusMinutes(HAVDALAH_MINUTES) : sunsetTime.minusMinutes(CANDLES_MINUTES);
                at = at.truncatedTo(ChronoUnit.MINUTES);
                items.add(item("Candle lighting: " + at.format(HH_MM), at.format(TIMED), "candles", null));
            } else if (jc.isAssurBemelacha()) {
                ZonedDateTime at = sunsetTime.plusMinutes(HAVDALAH_MINUTES).plusSeconds(59).truncatedTo(ChronoUnit.MINUTES);
                items.add(item("Havdalah (" + HAVDALAH_MINUTES + " min): " + at.format(HH_MM), at.format(TIMED), "havdalah", null));
            }
        }
        return items;
    }

    private static Map<String, Object> item(String title, String date, String category, String memo) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("title", title);
        item.put("date", date);
        item.put("category", category);
        if (memo != null) item.put("memo", memo);
        return item;
    }

    private static Map<String, Object> parashat(Parsha parsha, LocalDate day, boolean withLeyning) {
        Parsha[] parts = DOUBLES.getOrDefault(parsha, new Parsha[] {parsha});
        String[] first = PARSHIYOT[parts[0].ordinal() - 1].split("\\|");
        String[] last = PARSHIYOT[parts[parts.length - 1].ordinal() - 1].split("\\|");
        String name = parts.length == 1 ? first[0] : first[0] + "-" + last[0];
        Map<String, Object> item = item("Parashat " + name, day.toString(), "parashat", null);
        if (withLeyning) {
            Map<String, String> leyning = new LinkedHashMap<>();
            leyning.put("torah", first[1].substring(0, first[1].indexOf('-')) + last[1].substring(last[1].indexOf('-')));
            leyning.put("haftarah", (parsha == Parsha.NITZAVIM_VAYEILECH ? first : last)[2]);
            leyning.put("maftir", last[3]);
            item.put("leyning", leyning);
        }
        return item;
    }

    private static String monthName(JewishDate jd) {
        int month = jd.getJewishMonth();
        return month == JewishDate.ADAR && jd.isJewishLeapYear() ? "Adar I" : MONTHS[month];
    }

    /** {title, memo} of the day's holiday, or null. */
    private static String[] holiday(JewishCalendar jc) {
        int day = jc.getJewishDayOfMonth();
        if (jc.getJewishMonth() == JewishDate.KISLEV && day == 24)
            return new String[] {"Chanukah: 1 Candle", "The Jewish festival of rededication, the Festival of Lights."};
        return switch (jc.getYomTovIndex()) {
            case JewishCalendar.EREV_PESACH -> new String[] {"Erev Pesach", "Day before Passover."};
            case JewishCalendar.PESACH, JewishCalendar.CHOL_HAMOED_PESACH -> new String[] {
                    "Pesach " + ROMAN[day - 14] + (jc.isCholHamoed() ? " (CH''M)" : ""),
                    "Passover, the Feast of Unleavened Bread, commemorating the Exodus from Egypt."};
            case JewishCalendar.PESACH_SHENI -> new String[] {"Pesach Sheni", "Second Passover, one month after Passover."};
            case JewishCalendar.EREV_SHAVUOS -> new String[] {"Erev Shavuot", "Day before Shavuot."};
            case JewishCalendar.SHAVUOS -> new String[] {"Shavuot " + ROMAN[day - 5],
                    "Festival of Weeks, commemorating the giving of the Torah at Mount Sinai."};
            case JewishCalendar.SEVENTEEN_OF_TAMMUZ -> new String[] {"Tzom Tammuz",
                    "Fast commemorating the breaching of the walls of Jerusalem."};
            case JewishCalendar.TISHA_BEAV -> new String[] {"Tish'a B'Av",
                    "The Ninth of Av, fast commemorating the destruction of the two Temples."};
            case JewishCalendar.TU_BEAV -> new String[] {"Tu B'Av", "Minor Jewish holiday of love."};
            case JewishCalendar.EREV_ROSH_HASHANA -> new String[] {"Erev Rosh Hashana", "Day before the Jewish New Year."};
            case JewishCalendar.ROSH_HASHANA -> new String[] {
                    day == 1 ? "Rosh Hashana " + jc.getJewishYear() : "Rosh Hashana II", "The Jewish New Year."};
            case JewishCalendar.FAST_OF_GEDALYAH -> new String[] {"Tzom Gedaliah",
                    "Fast commemorating the assassination of Gedaliah, governor of Judah."};
            case JewishCalendar.EREV_YOM_KIPPUR -> new String[] {"Erev Yom Kippur", "Day before the Day of Atonement."};
            case JewishCalendar.YOM_KIPPUR -> new String[] {"Yom Kippur",
                    "Day of Atonement, the holiest day of the year, a day of fasting and prayer."};
            case JewishCalendar.EREV_SUCCOS -> new String[] {"Erev Sukkot", "Day before the Feast of Booths."};
            case JewishCalendar.SUCCOS, JewishCalendar.CHOL_HAMOED_SUCCOS, JewishCalendar.HOSHANA_RABBA -> new String[] {
                    "Sukkot " + ROMAN[day - 14] + (jc.isHoshanaRabba() ? " (Hoshana Raba)" : jc.isCholHamoed() ? " (CH''M)" : ""),
                    "Feast of Booths, commemorating the forty years of wandering in the desert."};
            case JewishCalendar.SHEMINI_ATZERES -> new String[] {"Shmini Atzeret", "Eighth Day of Assembly, following Sukkot."};
            case JewishCalendar.SIMCHAS_TORAH -> new String[] {"Simchat Torah",
                    "Rejoicing of the Torah, when its yearly reading is completed and begun anew."};
            case JewishCalendar.CHANUKAH -> new String[] {
                    jc.getDayOfChanukah() == 8 ? "Chanukah: 8th Day" : "Chanukah: " + (jc.getDayOfChanukah() + 1) + " Candles",
                    "The Jewish festival of rededication, the Festival of Lights."};
            case JewishCalendar.TENTH_OF_TEVES -> new String[] {"Asara B'Tevet", "Fast commemorating the siege of Jerusalem."};
            case JewishCalendar.TU_BESHVAT -> new String[] {"Tu BiShvat", "New Year for Trees."};
            case JewishCalendar.FAST_OF_ESTHER -> new String[] {"Ta'anit Esther", "Fast of Esther, the day before Purim."};
            case JewishCalendar.PURIM -> new String[] {"Purim",
                    "Celebration of the deliverance of the Jews from Haman, as told in the Book of Esther."};
            case JewishCalendar.SHUSHAN_PURIM -> new String[] {"Shushan Purim", "Purim as celebrated in Jerusalem."};
            case JewishCalendar.PURIM_KATAN -> new String[] {"Purim Katan", "Minor Purim, in Adar I of a leap year."};
            case JewishCalendar.YOM_HASHOAH -> new String[] {"Yom HaShoah", "Holocaust Remembrance Day."};
            case JewishCalendar.YOM_HAZIKARON -> new String[] {"Yom HaZikaron", "Israeli Memorial Day."};
            case JewishCalendar.YOM_HAATZMAUT -> new String[] {"Yom HaAtzma'ut", "Israeli Independence Day."};
            case JewishCalendar.YOM_YERUSHALAYIM -> new String[] {"Yom Yerushalayim", "Jerusalem Day."};
            case JewishCalendar.LAG_BAOMER -> new String[] {"Lag BaOmer", "33rd day of counting the Omer."};
            default -> null;
        };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
