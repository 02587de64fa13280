/*
 * Keeps fixed tables that map zone names to encoded binary zone descriptions and back, along with
 * display labels and city names for a zone picker. The constructor fills four Hashtables through
 * populateTables, so every lookup runs against tables that exist from construction on.
 * getTimeZoneInfo takes a name, fetches its stored Base64 text, widens the decoded bytes into a
 * 172-byte layout with shuffleBytes, and returns that layout re-encoded. getTimeZoneFromInfo runs
 * the same path backwards: it decodes, narrows with unshuffleBytes, re-encodes, finds the names
 * that share that description, and asks java.util.TimeZone for the first one the platform
 * resolves. forwardIndexMap and reverseIndexMap each hold a permutation of the indexes 0 to 89,
 * which is the length of both cityNames and displayNames, and each map is the exact inverse of the
 * other.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Each instance builds its own copies of every table at construction, so two instances share no
 * state, and changing a public map on one leaves the other untouched.
 */
public final class TimeZoneRepository {
  /**
   * Maps a name to the Base64 text of its compact description, filled by populateTables. Every key
   * here is one of the strings in cityNames. Each value must decode to at least 44 bytes, because
   * shuffleBytes reads up to input[43]. Several names can hold the identical string; Paris, Rome,
   * Warsaw and Berlin do.
   */
  private Hashtable zoneIdToInfo = new Hashtable();
  /**
   * Built by the field initializer before the constructor body runs, so Translations.getString
   * must already work when the object is created: 90 entries times 2 calls is 180 calls per
   * instance. Each entry joins a translated label, " (", translated string 727, an offset text and
   * ")". The entries are ordered by that offset text, from -12:00 to +13:00. The three entries at
   * indexes 36 to 38 carry no offset text. The array reference is final, but callers can still
   * overwrite its elements.
   */
  public final String[] displayNames = {
    Translations.getString(688) + " (" + Translations.getString(727) + "-12:00)",
    Translations.getString(702) + " (" + Translations.getString(727) + "-11:00)",
    Translations.getString(687) + " (" + Translations.getString(727) + "-10:00)",
    Translations.getString(646) + " (" + Translations.getString(727) + "-09:00)",
    Translations.getString(650) + " (" + Translations.getString(727) + "-09:00)",
    Translations.getString(656) + " (" + Translations.getString(727) + "-08:00)",
    Translations.getString(716) + " (" + Translations.getString(727) + "-08:00)",
    Translations.getString(720) + " (" + Translations.getString(727) + "-08:00)",
    Translations.getString(729) + " (" + Translations.getString(727) + "-08:00)",
    Translations.getString(673) + " (" + Translations.getString(727) + "-07:00)",
    Translations.getString(677) + " (" + Translations.getString(727) + "-07:00)",
    Translations.getString(680) + " (" + Translations.getString(727) + "-07:00)",
    Translations.getString(713) + " (" + Translations.getString(727) + "-07:00)",
    Translations.getString(671) + " (" + Translations.getString(727) + "-06:00)",
    Translations.getString(672) + " (" + Translations.getString(727) + "-06:00)",
    Translations.getString(700) + " (" + Translations.getString(727) + "-06:00)",
    Translations.getString(719) + " (" + Translations.getString(727) + "-06:00)",
    Translations.getString(662) + " (" + Translations.getString(727) + "-05:00)",
    Translations.getString(708) + " (" + Translations.getString(727) + "-05:00)",
    Translations.getString(726) + " (" + Translations.getString(727) + "-05:00)",
    Translations.getString(731) + " (" + Translations.getString(727) + "-05:00)",
    Translations.getString(669) + " (" + Translations.getString(727) + "-04:30)",
    Translations.getString(651) + " (" + Translations.getString(727) + "-04:00)",
    Translations.getString(653) + " (" + Translations.getString(727) + "-04:00)",
    Translations.getString(697) + " (" + Translations.getString(727) + "-04:00)",
    Translations.getString(717) + " (" + Translations.getString(727) + "-04:00)",
    Translations.getString(718) + " (" + Translations.getString(727) + "-04:00)",
    Translations.getString(709) + " (" + Translations.getString(727) + "-03:30)",
    Translations.getString(663) + " (" + Translations.getString(727) + "-03:00)",
    Translations.getString(665) + " (" + Translations.getString(727) + "-03:00)",
    Translations.getString(683) + " (" + Translations.getString(727) + "-03:00)",
    Translations.getString(703) + " (" + Translations.getString(727) + "-03:00)",
    Translations.getString(701) + " (" + Translations.getString(727) + "-02:00)",
    Translations.getString(728) + " (" + Translations.getString(727) + "-02:00)",
    Translations.getString(655) + " (" + Translations.getString(727) + "-01:00)",
    Translations.getString(668) + " (" + Translations.getString(727) + "-01:00)",
    Translations.getString(670) + " (" + Translations.getString(727) + ")",
    Translations.getString(674) + " (" + Translations.getString(727) + ")",
    Translations.getString(698) + " (" + Translations.getString(727) + ")",
    Translations.getString(661) + " (" + Translations.getString(727) + "+01:00)",
    Translations.getString(712) + " (" + Translations.getString(727) + "+01:00)",
    Translations.getString(714) + " (" + Translations.getString(727) + "+01:00)",
    Translations.getString(730) + " (" + Translations.getString(727) + "+01:00)",
    Translations.getString(732) + " (" + Translations.getString(727) + "+01:00)",
    Translations.getString(733) + " (" + Translations.getString(727) + "+01:00)",
    Translations.getString(648) + " (" + Translations.getString(727) + "+02:00)",
    Translations.getString(652) + " (" + Translations.getString(727) + "+02:00)",
    Translations.getString(660) + " (" + Translations.getString(727) + "+02:00)",
    Translations.getString(666) + " (" + Translations.getString(727) + "+02:00)",
    Translations.getString(675) + " (" + Translations.getString(727) + "+02:00)",
    Translations.getString(684) + " (" + Translations.getString(727) + "+02:00)",
    Translations.getString(685) + " (" + Translations.getString(727) + "+02:00)",
    Translations.getString(690) + " (" + Translations.getString(727) + "+02:00)",
    Translations.getString(692) + " (" + Translations.getString(727) + "+02:00)",
    Translations.getString(710) + " (" + Translations.getString(727) + "+02:00)",
    Translations.getString(707) + " (" + Translations.getString(727) + "+3:00)",
    Translations.getString(696) + " (" + Translations.getString(727) + "+03:00)",
    Translations.getString(724) + " (" + Translations.getString(727) + "+03:30)",
    Translations.getString(657) + " (" + Translations.getString(727) + "+04:00)",
    Translations.getString(679) + " (" + Translations.getString(727) + "+04:00)",
    Translations.getString(704) + " (" + Translations.getString(727) + "+04:00)",
    Translations.getString(706) + " (" + Translations.getString(727) + "+04:00)",
    Translations.getString(735) + " (" + Translations.getString(727) + "+04:00)",
    Translations.getString(693) + " (" + Translations.getString(727) + "+04:30)",
    Translations.getString(689) + " (" + Translations.getString(727) + "+05:00)",
    Translations.getString(723) + " (" + Translations.getString(727) + "+05:00)",
    Translations.getString(695) + " (" + Translations.getString(727) + "+05:30)",
    Translations.getString(705) + " (" + Translations.getString(727) + "+05:30)",
    Translations.getString(694) + " (" + Translations.getString(727) + "+05:45)",
    Translations.getString(647) + " (" + Translations.getString(727) + "+06:00)",
    Translations.getString(678) + " (" + Translations.getString(727) + "+06:00)",
    Translations.getString(681) + " (" + Translations.getString(727) + "+06:00)",
    Translations.getString(734) + " (" + Translations.getString(727) + "+06:30)",
    Translations.getString(658) + " (" + Translations.getString(727) + "+07:00)",
    Translations.getString(691) + " (" + Translations.getString(727) + "+07:00)",
    Translations.getString(659) + " (" + Translations.getString(727) + "+08:00)",
    Translations.getString(686) + " (" + Translations.getString(727) + "+08:00)",
    Translations.getString(721) + " (" + Translations.getString(727) + "+09:00)",
    Translations.getString(725) + " (" + Translations.getString(727) + "+09:00)",
    Translations.getString(645) + " (" + Translations.getString(727) + "+09:30)",
    Translations.getString(676) + " (" + Translations.getString(727) + "+09:30)",
    Translations.getString(664) + " (" + Translations.getString(727) + "+10:00)",
    Translations.getString(667) + " (" + Translations.getString(727) + "+10:00)",
    Translations.getString(722) + " (" + Translations.getString(727) + "+11:00)",
    Translations.getString(649) + " (" + Translations.getString(727) + "+12:00)",
    Translations.getString(654) + " (" + Translations.getString(727) + "+12:00)",
    Translations.getString(682) + " (" + Translations.getString(727) + "+12:00)",
    Translations.getString(699) + " (" + Translations.getString(727) + "+12:00)",
    Translations.getString(711) + " (" + Translations.getString(727) + "+13:00)",
    Translations.getString(715) + " (" + Translations.getString(727) + "+13:00)"
  };

  public final String[] cityNames = {
    "UTC", //index 0
    "London",
    "Casablanca",
    "Paris",
    "Rome",
    "Warsaw",
    "Berlin",
    "West Central Africa",
    "Windhoek",
    "Helsinki",
    "Athens",
    "Istanbul",
    "Jerusalem",
    "Amman",
    "Beirut",
    "Cairo",
    "Damascus",
    "Harare, Pretoria",
    "Nicosia",
    "Kuwait",
    "Moscow",
    "Tehran",
    "Dubai",
    "Muscat",
    "Baku",
    "Yerevan",
    "Kabul",
    "Tashkent",
    "Islamabad",
    "Kathmandu",
    "Ekaterinburg",
    "Mumbai",
    "Kolkata",
    "Almaty",
    "Dhaka",
    "Yangon",
    "Bangkok",
    "Jakarta",
    "Beijing",
    "Hong Kong",
    "Tokyo",
    "Seoul",
    "Darwin",
    "Adelaide",
    "Brisbane",
    "Canberra",
    "Solomon Is.",
    "Magadan",
    "Anadyr",
    "Auckland",
    "Fiji",
    "Nuku\'alofa",
    "IDL West",
    "Midway Is.",
    "Samoa",
    "Honolulu",
    "Alaska",
    "Anchorage",
    "Seattle",
    "Vancouver",
    "San Francisco",
    "Baja California",
    "Chihuahua",
    "Phoenix",
    "Denver",
    "Edmonton",
    "Mexico City",
    "Chicago",
    "Bogota",
    "Central America",
    "Saskatchewan",
    "Washington D.C.",
    "Toronto",
    "New York",
    "Caracas",
    "La Paz",
    "Santiago",
    "San Juan",
    "Asuncion",
    "Atlantic Time",
    "Buenos Aires",
    "Brasilia",
    "Greenland",
    "Montevideo",
    "Newfoundland",
    "Mid-Atlantic",
    "UTC-02",
    "Azores",
    "Cape Verde Is.",
    "Nairobi"
  }; //index 89

  private Hashtable infoToZoneIds = new Hashtable();
  /**
   * Integer to Integer table over the indexes 0 to 89, filled by populateTables. It is public and
   * mutable, so a caller can change it after construction. Worked example: key 52 gives 0 and key
   * 0 gives 37.
   */
  public Hashtable forwardIndexMap = new Hashtable();
  /**
   * Inverse of forwardIndexMap. Worked example: forwardIndexMap takes 0 to 37, and this map takes
   * 37 back to 0. Any edit to one map has to be mirrored in the other, or a round trip through
   * both stops returning the starting index.
   */
  public Hashtable reverseIndexMap = new Hashtable();

  /**
   * Returns the Base64 text of the widened 172-byte layout for a name, or null when the name has
   * no entry. A null name throws IllegalArgumentException before any lookup is made.
   */
  public final String getTimeZoneInfo(String zoneId) {
    if (zoneId == null) {
      throw new IllegalArgumentException(
          "TimeZoneRepository.lookupTimeZone does not accept null arguments.");
    }
    // The lookup is an exact, case-sensitive key match against the names stored by populateTables.
    String zoneInfo = (String) zoneIdToInfo.get(zoneId);
    // The table has no "GMT" key, so "GMT" falls back to the "UTC" entry. Worked example: "GMT"
    // returns the same text as "UTC", while "gmt" does not match the comparison here and returns
    // null.
    if (zoneInfo == null && zoneId.equals("GMT")) {
      zoneInfo = (String) zoneIdToInfo.get("UTC");
    }

    // An unknown name is logged and yields null rather than an exception, so callers must check
    // the result for null.
    if (zoneInfo == null) {
      Log.debug("No acceptable TimeZoneInfo found for TimeZone with id " +
                zoneId);
      return null;
    }

    // The stored text has to decode to at least 44 bytes. If it is shorter, shuffleBytes throws
    // ArrayIndexOutOfBoundsException.
    byte[] infoBytes = Base64.decode(zoneInfo);
    // The 44 bytes keep their order but are split into three runs inside a 172-byte array.
    // Everything else in that array stays zero.
    byte[] shuffled = shuffleBytes(infoBytes);
    String shuffledZoneInfo = Base64.encode(shuffled, 8);
    return shuffledZoneInfo;
  }

  /**
   * Accepts text in the form getTimeZoneInfo returns and gives back a TimeZone for the first name
   * that shares the described rules and that the platform can resolve. Returns null when the
   * description is unknown or when none of its names resolves.
   */
  public final TimeZone getTimeZoneFromInfo(String timeZoneInfo) {
    // When StringUtil3.isBlank accepts the string, this method throws IllegalArgumentException
    // before attempting any decoding.
    if (StringUtil3.isBlank(timeZoneInfo)) {
      throw new IllegalArgumentException(
          "timeZoneInfo may not be null or empty");
    }

    // The decoded array has to be at least 172 bytes long, since unshuffleBytes reads up to
    // input[171]. A shorter array throws ArrayIndexOutOfBoundsException.
    byte[] infoBytes = Base64.decode(timeZoneInfo);
	// Reverses shuffleBytes and restores the original 44 bytes. Bytes outside the three copied
	// runs are ignored, so two inputs that differ only in those positions lead to the same key.
	infoBytes = unshuffleBytes(infoBytes);
    // The narrowed bytes are re-encoded so they can be compared as a String against the keys of
    // infoToZoneIds. The comparison is character for character.
    String base64Encoded = Base64.encode(infoBytes, 8);    

    TimeZone timeZone = null;
    // The cast relies on populateTables storing only String[] values in this table.
    String[] zoneIds = (String[]) infoToZoneIds.get(base64Encoded);
    // A description not found in the table is logged with the caller's original text and yields
    // null. The length check also covers an empty array, which would otherwise reach the loop and
    // fall through to the final null.
    if (zoneIds == null || zoneIds.length == 0) {
      Log.debug("TimeZoneInfo structure " + timeZoneInfo +
                " is not in the repository.");
      return null;
    }
    // Tries the names in their stored order. Worked example: for the description Paris shares, it
    // tries "Paris" first, then "Rome", "Warsaw" and "Berlin", and stops at the first one that
    // passes.
    for (int i = 0; i < zoneIds.length; i++) {
      // java.util.TimeZone.getTimeZone returns a zone whose ID is "GMT" when it cannot resolve the
      // ID it was given, instead of returning null or throwing. That result is what the next test
      // looks for.
      timeZone = TimeZone.getTimeZone(zoneIds[i]);
      // Accepts the zone if it resolved to something other than "GMT", or if the name requested
      // was exactly "Etc/UTC". The compareTo calls are equality tests. A name that really resolves
      // to "GMT" is skipped unless it was requested as "Etc/UTC".
      if (timeZone.getID().compareTo("GMT") != 0 ||
          zoneIds[i].compareTo("Etc/UTC") == 0) {
        return timeZone;
      }
    }
    // Reached only when every name in the array came back as GMT. The method logs this and returns
    // null.
    Log.debug("No acceptable TimeZone found on device for TimeZoneInfo " +
              timeZoneInfo);
    return null;
  }

  
  // Expands the compact 44-byte form into the 172-byte layout.
  private static byte[] shuffleBytes(byte[] input) {
    
    // Input[0..3] goes to output[0..3], input[4..23] to output[68..87], and input[24..43] to
    // output[152..171]. The other 128 bytes, output[4..67] and output[88..151], keep the zero that
    // Java gives to every new array element. 4 + 20 + 20 = 44 bytes are moved.
    byte[] output = new byte[172]; //43*4

     // Copies the 4-byte groups that start at input offsets 0, 20 and 40. Worked example: at i =
     // 2, output[86] receives input[22] and output[170] receives input[42].
     for (int i=0; i<=3; i++) {
        output[i] = input[i];
        output[i+84] = input[i+20];
        output[i+168] = input[i+40];
     }

    // Copies 17 bytes from each of input offsets 4 and 24. At i = 16 it writes output[84] from
    // input[20] and output[168] from input[40], the same bytes the first loop already placed
    // there. The two loops therefore join into one unbroken run of 20 bytes in each section.
    for (int i=0; i<=16; i++) {
        output[i+68] = input[i+4];
        output[i+152] = input[i+24];
     }

    // Returns a new array. The input array is only read, never written.
    return output;
  }

  
  // Packs the 172-byte layout back into the compact 44-byte form.
  private static byte[] unshuffleBytes(byte[] input) {
    
    // Reads only input[0..3], input[68..87] and input[152..171], so the input must be at least 172
    // bytes long. For any 44-byte array a, unshuffleBytes(shuffleBytes(a)) returns the same bytes
    // as a.
    byte[] output = new byte[44];

     // Mirrors the first loop of shuffleBytes. It fills output[0..3], output[20..23] and
     // output[40..43] from input offsets 0, 84 and 168.
     for (int i=0; i<=3; i++) {
        output[i] = input[i];
        output[i+20] = input[i+84];
        output[i+40] = input[i+168];
     }

    // Mirrors the second loop of shuffleBytes. Its i = 16 step rewrites output[20] and output[40]
    // from input[84] and input[168], the same sources the first loop used, so the result does not
    // depend on which loop runs first.
    for (int i=0; i<=16; i++) {
        output[i+4] = input[i+68];
        output[i+24] = input[i+152];
     }

    // The 44-byte result is what getTimeZoneFromInfo re-encodes and looks up.
    return output;
  }
  



  /**
   * Runs after the field initializers have built displayNames, cityNames and the four empty
   * Hashtables. Every lookup method depends on the tables that populateTables fills here.
   */
  public TimeZoneRepository() {
    populateTables();
  }

  /**
   * Each of the four blocks clears its table before inserting, so calling this again resets the
   * contents instead of keeping stale entries. The blocks fill different tables and do not read
   * one another, so their order does not matter.
   */
  private void populateTables() {
      zoneIdToInfo.clear();
      zoneIdToInfo.put("UTC" ,"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("London" ,"AAAAAAAACgAAAAUAAgAAAAAAAAAAAAAAAAADAAAABQABAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Casablanca" ,"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Paris" ,"xP///wAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Rome" ,"xP///wAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Warsaw" ,"xP///wAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Berlin" ,"xP///wAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("West Central Africa" ,"xP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Windhoek" ,"xP///wAABAAAAAEAAgAAAAAAAAAAAAAAAAAJAAAAAQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Helsinki" ,"iP///wAACgAAAAUABAAAAAAAAAAAAAAAAAADAAAABQADAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Athens" ,"iP///wAACgAAAAUABAAAAAAAAAAAAAAAAAADAAAABQADAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Istanbul" ,"iP///wAACgAAAAUABAAAAAAAAAAAAAAAAAADAAAABQADAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Jerusalem" ,"iP///wAACQAAAAQAAgAAAAAAAAAAAAAAAAADAAUABQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Amman" ,"iP///wAACgAFAAUAAQAAAAAAAAAAAAAAAAADAAQABQAXADsAOwDnA8T///8=");
      zoneIdToInfo.put("Beirut" ,"iP///wAACgAGAAUAFwA7ADsA5wMAAAAAAAADAAYABAAXADsAOwDnA8T///8=");
      zoneIdToInfo.put("Cairo" ,"iP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Damascus" ,"iP///wAACgAEAAUAFwA7ADsA5wMAAAAAAAAEAAQAAQAXADsAOwDnA8T///8=");
      zoneIdToInfo.put("Harare, Pretoria" ,"iP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Nicosia" ,"iP///wAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=");
      // Nairobi is inserted here but listed last in cityNames. Hashtable does not keep insertion
      // order, so the position of this put has no effect.
      zoneIdToInfo.put("Nairobi" ,"TP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Kuwait" ,"TP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Moscow" ,"EP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Tehran" ,"Lv///wAACQABAAMAFwA7ADsA5wMAAAAAAAADAAYAAwAXADsAOwDnA8T///8=");
      zoneIdToInfo.put("Dubai" ,"EP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Muscat" ,"EP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Baku" ,"EP///wAACgAAAAUABQAAAAAAAAAAAAAAAAADAAAABQAEAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Yerevan" ,"EP///wAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Kabul" ,"8v7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Tashkent" ,"1P7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Islamabad" ,"1P7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Kathmandu" ,"p/7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Ekaterinburg" ,"mP7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Mumbai" ,"tv7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Kolkata" ,"tv7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Almaty" ,"mP7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Dhaka" ,"mP7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Yangon" ,"ev7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Bangkok" ,"XP7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Jakarta" ,"XP7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Beijing" ,"IP7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Hong Kong" ,"IP7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Tokyo" ,"5P3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Seoul" ,"5P3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Darwin" ,"xv3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Adelaide" ,"xv3//wAABAAAAAEAAwAAAAAAAAAAAAAAAAAKAAAAAQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Brisbane" ,"qP3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Canberra" ,"qP3//wAABAAAAAEAAwAAAAAAAAAAAAAAAAAKAAAAAQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Solomon Is." ,"bP3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Magadan" ,"MP3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Anadyr" ,"MP3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Auckland" ,"MP3//wAABAAAAAEAAwAAAAAAAAAAAAAAAAAJAAAABQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Fiji" ,"MP3//wAAAQAAAAQAAwAAAAAAAAAAAAAAAAAKAAAABAACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Nuku'alofa" ,"9Pz//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("IDL West" ,"0AIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Midway Is." ,"lAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Samoa" ,"9Pz//wAABAAAAAEAAQAAAAAAAAAAAAAAAAAJAAAABQAAAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Honolulu" ,"WAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Alaska" ,"HAIAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Anchorage" ,"HAIAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Seattle" ,"4AEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Vancouver" ,"4AEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("San Francisco" ,"4AEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Baja California" ,"4AEAAAAACgAAAAUAAgAAAAAAAAAAAAAAAAAEAAAAAQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Chihuahua" ,"pAEAAAAACgAAAAUAAgAAAAAAAAAAAAAAAAAEAAAAAQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Phoenix" ,"pAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Denver" ,"pAEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Edmonton" ,"pAEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Mexico City" ,"aAEAAAAACgAAAAUAAgAAAAAAAAAAAAAAAAAEAAAAAQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Chicago" ,"aAEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Bogota" ,"LAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Central America" ,"aAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Saskatchewan" ,"aAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Washington D.C." ,"LAEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Toronto" ,"LAEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("New York" ,"LAEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Caracas" ,"DgEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("La Paz" ,"8AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Santiago" ,"8AAAAAAAAwAGAAIAFwA7ADsA5wMAAAAAAAAKAAYAAgAXADsAOwDnA8T///8=");
      zoneIdToInfo.put("San Juan" ,"8AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Asuncion" ,"8AAAAAAABAAGAAEAFwA7ADsA5wMAAAAAAAAKAAYAAQAXADsAOwDnA8T///8=");
      zoneIdToInfo.put("Atlantic Time" ,"8AAAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Buenos Aires" ,"tAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Brasilia" ,"tAAAAAAAAgAGAAQAFwA7ADsA5wMAAAAAAAAKAAYAAwAXADsAOwDnA8T///8=");
      zoneIdToInfo.put("Greenland" ,"tAAAAAAACgAGAAUAFwAAAAAAAAAAAAAAAAADAAYABAAWAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Montevideo" ,"tAAAAAAAAwAAAAIAAgAAAAAAAAAAAAAAAAAKAAAAAQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Newfoundland" ,"0gAAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Mid-Atlantic" ,"eAAAAAAACQAAAAUAAgAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("UTC-02" ,"eAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
      zoneIdToInfo.put("Azores" ,"PAAAAAAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=");
      zoneIdToInfo.put("Cape Verde Is." ,"PAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");

      // Each distinct value from the block above appears once as a key here. When a new name
      // shares an existing description, add it to that key's array. A second put with the same key
      // would replace the whole array and drop the names already in it.
      infoToZoneIds.clear();
      // "UTC" comes before "Casablanca", so this shared description resolves to the "UTC" zone
      // first, provided the platform resolves "UTC".
      infoToZoneIds.put("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"UTC", "Casablanca"});
      infoToZoneIds.put("AAAAAAAACgAAAAUAAgAAAAAAAAAAAAAAAAADAAAABQABAAAAAAAAAMT///8=", new String[]{"London"});
      // Four names share this description. Only the first one the platform resolves is returned,
      // so reordering this array changes which zone callers receive.
      infoToZoneIds.put("xP///wAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=", new String[]{"Paris", "Rome", "Warsaw", "Berlin"});
      infoToZoneIds.put("xP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"West Central Africa"});
      infoToZoneIds.put("xP///wAABAAAAAEAAgAAAAAAAAAAAAAAAAAJAAAAAQACAAAAAAAAAMT///8=", new String[]{"Windhoek"});
      infoToZoneIds.put("iP///wAACgAAAAUABAAAAAAAAAAAAAAAAAADAAAABQADAAAAAAAAAMT///8=", new String[]{"Helsinki", "Athens", "Istanbul"});
      infoToZoneIds.put("iP///wAACQAAAAQAAgAAAAAAAAAAAAAAAAADAAUABQACAAAAAAAAAMT///8=", new String[]{"Jerusalem"});
      infoToZoneIds.put("iP///wAACgAFAAUAAQAAAAAAAAAAAAAAAAADAAQABQAXADsAOwDnA8T///8=", new String[]{"Amman"});
      infoToZoneIds.put("iP///wAACgAGAAUAFwA7ADsA5wMAAAAAAAADAAYABAAXADsAOwDnA8T///8=", new String[]{"Beirut"});
      // Cairo and "Harare, Pretoria" share this key. A name containing a comma and space is still
      // passed unchanged to TimeZone.getTimeZone.
      infoToZoneIds.put("iP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Cairo", "Harare, Pretoria"});
      infoToZoneIds.put("iP///wAACgAEAAUAFwA7ADsA5wMAAAAAAAAEAAQAAQAXADsAOwDnA8T///8=", new String[]{"Damascus"});
      infoToZoneIds.put("iP///wAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=", new String[]{"Nicosia"});
      infoToZoneIds.put("TP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Kuwait", "Nairobi"});
      infoToZoneIds.put("EP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Moscow", "Dubai", "Muscat"});
      infoToZoneIds.put("Lv///wAACQABAAMAFwA7ADsA5wMAAAAAAAADAAYAAwAXADsAOwDnA8T///8=", new String[]{"Tehran"});
      infoToZoneIds.put("EP///wAACgAAAAUABQAAAAAAAAAAAAAAAAADAAAABQAEAAAAAAAAAMT///8=", new String[]{"Baku"});
      infoToZoneIds.put("EP///wAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=", new String[]{"Yerevan"});
      infoToZoneIds.put("8v7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Kabul"});
      infoToZoneIds.put("1P7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Tashkent", "Islamabad"});
      infoToZoneIds.put("p/7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Kathmandu"});
      infoToZoneIds.put("mP7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Ekaterinburg", "Almaty", "Dhaka"});
      infoToZoneIds.put("tv7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Mumbai", "Kolkata"});
      infoToZoneIds.put("ev7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Yangon"});
      infoToZoneIds.put("XP7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Bangkok", "Jakarta"});
      infoToZoneIds.put("IP7//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Beijing", "Hong Kong"});
      infoToZoneIds.put("5P3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Tokyo", "Seoul"});
      infoToZoneIds.put("xv3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Darwin"});
      infoToZoneIds.put("xv3//wAABAAAAAEAAwAAAAAAAAAAAAAAAAAKAAAAAQACAAAAAAAAAMT///8=", new String[]{"Adelaide"});
      infoToZoneIds.put("qP3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Brisbane"});
      infoToZoneIds.put("qP3//wAABAAAAAEAAwAAAAAAAAAAAAAAAAAKAAAAAQACAAAAAAAAAMT///8=", new String[]{"Canberra"});
      infoToZoneIds.put("bP3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Solomon Is."});
      infoToZoneIds.put("MP3//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Magadan", "Anadyr"});
      infoToZoneIds.put("MP3//wAABAAAAAEAAwAAAAAAAAAAAAAAAAAJAAAABQACAAAAAAAAAMT///8=", new String[]{"Auckland"});
      infoToZoneIds.put("MP3//wAAAQAAAAQAAwAAAAAAAAAAAAAAAAAKAAAABAACAAAAAAAAAMT///8=", new String[]{"Fiji"});
      infoToZoneIds.put("9Pz//wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Nuku\'alofa"});
      infoToZoneIds.put("0AIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"IDL West"});
      infoToZoneIds.put("lAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Midway Is."});
      infoToZoneIds.put("9Pz//wAABAAAAAEAAQAAAAAAAAAAAAAAAAAJAAAABQAAAAAAAAAAAMT///8=", new String[]{"Samoa"});
      infoToZoneIds.put("WAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Honolulu"});
      infoToZoneIds.put("HAIAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=", new String[]{"Alaska", "Anchorage"});
      infoToZoneIds.put("4AEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=", new String[]{"Seattle", "Vancouver", "San Francisco"});
      infoToZoneIds.put("4AEAAAAACgAAAAUAAgAAAAAAAAAAAAAAAAAEAAAAAQACAAAAAAAAAMT///8=", new String[]{"Baja California"});
      infoToZoneIds.put("pAEAAAAACgAAAAUAAgAAAAAAAAAAAAAAAAAEAAAAAQACAAAAAAAAAMT///8=", new String[]{"Chihuahua"});
      infoToZoneIds.put("pAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Phoenix"});
      infoToZoneIds.put("pAEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=", new String[]{"Denver", "Edmonton"});
      infoToZoneIds.put("aAEAAAAACgAAAAUAAgAAAAAAAAAAAAAAAAAEAAAAAQACAAAAAAAAAMT///8=", new String[]{"Mexico City"});
      infoToZoneIds.put("aAEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=", new String[]{"Chicago"});
      infoToZoneIds.put("LAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Bogota"});
      infoToZoneIds.put("aAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Central America", "Saskatchewan"});
      infoToZoneIds.put("LAEAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=", new String[]{"Washington D.C.", "Toronto", "New York"});
      infoToZoneIds.put("DgEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Caracas"});
      infoToZoneIds.put("8AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"La Paz", "San Juan"});
      infoToZoneIds.put("8AAAAAAAAwAGAAIAFwA7ADsA5wMAAAAAAAAKAAYAAgAXADsAOwDnA8T///8=", new String[]{"Santiago"});
      infoToZoneIds.put("8AAAAAAABAAGAAEAFwA7ADsA5wMAAAAAAAAKAAYAAQAXADsAOwDnA8T///8=", new String[]{"Asuncion"});
      infoToZoneIds.put("8AAAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=", new String[]{"Atlantic Time"});
      infoToZoneIds.put("tAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Buenos Aires"});
      infoToZoneIds.put("tAAAAAAAAgAGAAQAFwA7ADsA5wMAAAAAAAAKAAYAAwAXADsAOwDnA8T///8=", new String[]{"Brasilia"});
      infoToZoneIds.put("tAAAAAAACgAGAAUAFwAAAAAAAAAAAAAAAAADAAYABAAWAAAAAAAAAMT///8=", new String[]{"Greenland"});
      infoToZoneIds.put("tAAAAAAAAwAAAAIAAgAAAAAAAAAAAAAAAAAKAAAAAQACAAAAAAAAAMT///8=", new String[]{"Montevideo"});
      infoToZoneIds.put("0gAAAAAACwAAAAEAAgAAAAAAAAAAAAAAAAADAAAAAgACAAAAAAAAAMT///8=", new String[]{"Newfoundland"});
      infoToZoneIds.put("eAAAAAAACQAAAAUAAgAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=", new String[]{"Mid-Atlantic"});
      infoToZoneIds.put("eAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"UTC-02"});
      infoToZoneIds.put("PAAAAAAACgAAAAUAAwAAAAAAAAAAAAAAAAADAAAABQACAAAAAAAAAMT///8=", new String[]{"Azores"});
      infoToZoneIds.put("PAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", new String[]{"Cape Verde Is."});

      // Keys and values are boxed with new Integer. Hashtable compares keys with Integer.equals,
      // so a lookup with any Integer of the same value finds the entry.
      forwardIndexMap.clear();
      // The keys are not inserted in numeric order. Worked example: this first put maps 52 to 0,
      // the index of the -12:00 entry in displayNames.
      forwardIndexMap.put(new Integer(52),new Integer(0));
      forwardIndexMap.put(new Integer(53),new Integer(1));
      forwardIndexMap.put(new Integer(55),new Integer(2));
      forwardIndexMap.put(new Integer(56),new Integer(3));
      forwardIndexMap.put(new Integer(57),new Integer(4));
      forwardIndexMap.put(new Integer(61),new Integer(5));
      forwardIndexMap.put(new Integer(60),new Integer(6));
      forwardIndexMap.put(new Integer(58),new Integer(7));
      forwardIndexMap.put(new Integer(59),new Integer(8));
      forwardIndexMap.put(new Integer(62),new Integer(9));
      forwardIndexMap.put(new Integer(64),new Integer(10));
      forwardIndexMap.put(new Integer(65),new Integer(11));
      forwardIndexMap.put(new Integer(63),new Integer(12));
      forwardIndexMap.put(new Integer(69),new Integer(13));
      forwardIndexMap.put(new Integer(67),new Integer(14));
      forwardIndexMap.put(new Integer(66),new Integer(15));
      forwardIndexMap.put(new Integer(70),new Integer(16));
      forwardIndexMap.put(new Integer(68),new Integer(17));
      forwardIndexMap.put(new Integer(73),new Integer(18));
      forwardIndexMap.put(new Integer(72),new Integer(19));
      forwardIndexMap.put(new Integer(71),new Integer(20));
      forwardIndexMap.put(new Integer(74),new Integer(21));
      forwardIndexMap.put(new Integer(78),new Integer(22));
      forwardIndexMap.put(new Integer(79),new Integer(23));
      forwardIndexMap.put(new Integer(75),new Integer(24));
      forwardIndexMap.put(new Integer(77),new Integer(25));
      forwardIndexMap.put(new Integer(76),new Integer(26));
      forwardIndexMap.put(new Integer(84),new Integer(27));
      forwardIndexMap.put(new Integer(81),new Integer(28));
      forwardIndexMap.put(new Integer(80),new Integer(29));
      forwardIndexMap.put(new Integer(82),new Integer(30));
      forwardIndexMap.put(new Integer(83),new Integer(31));
      forwardIndexMap.put(new Integer(85),new Integer(32));
      forwardIndexMap.put(new Integer(86),new Integer(33));
      forwardIndexMap.put(new Integer(87),new Integer(34));
      forwardIndexMap.put(new Integer(88),new Integer(35));
      // Keys 2, 0 and 1 map to 36, 37 and 38, the three displayNames entries that carry no offset
      // text.
      forwardIndexMap.put(new Integer(2),new Integer(36));
      forwardIndexMap.put(new Integer(0),new Integer(37));
      forwardIndexMap.put(new Integer(1),new Integer(38));
      forwardIndexMap.put(new Integer(6),new Integer(39));
      forwardIndexMap.put(new Integer(3),new Integer(40));
      forwardIndexMap.put(new Integer(4),new Integer(41));
      forwardIndexMap.put(new Integer(5),new Integer(42));
      forwardIndexMap.put(new Integer(7),new Integer(43));
      forwardIndexMap.put(new Integer(8),new Integer(44));
      forwardIndexMap.put(new Integer(13),new Integer(45));
      forwardIndexMap.put(new Integer(10),new Integer(46));
      forwardIndexMap.put(new Integer(14),new Integer(47));
      forwardIndexMap.put(new Integer(15),new Integer(48));
      forwardIndexMap.put(new Integer(16),new Integer(49));
      forwardIndexMap.put(new Integer(17),new Integer(50));
      forwardIndexMap.put(new Integer(9),new Integer(51));
      forwardIndexMap.put(new Integer(11),new Integer(52));
      forwardIndexMap.put(new Integer(12),new Integer(53));
      forwardIndexMap.put(new Integer(18),new Integer(54));
      forwardIndexMap.put(new Integer(19),new Integer(56));
      forwardIndexMap.put(new Integer(21),new Integer(57));
      forwardIndexMap.put(new Integer(24),new Integer(58));
      forwardIndexMap.put(new Integer(22),new Integer(59));
      forwardIndexMap.put(new Integer(20),new Integer(60));
      forwardIndexMap.put(new Integer(23),new Integer(61));
      forwardIndexMap.put(new Integer(25),new Integer(62));
      forwardIndexMap.put(new Integer(26),new Integer(63));
      forwardIndexMap.put(new Integer(28),new Integer(64));
      forwardIndexMap.put(new Integer(27),new Integer(65));
      forwardIndexMap.put(new Integer(32),new Integer(66));
      forwardIndexMap.put(new Integer(31),new Integer(67));
      forwardIndexMap.put(new Integer(29),new Integer(68));
      forwardIndexMap.put(new Integer(33),new Integer(69));
      forwardIndexMap.put(new Integer(34),new Integer(70));
      forwardIndexMap.put(new Integer(30),new Integer(71));
      forwardIndexMap.put(new Integer(35),new Integer(72));
      forwardIndexMap.put(new Integer(36),new Integer(73));
      forwardIndexMap.put(new Integer(37),new Integer(74));
      forwardIndexMap.put(new Integer(38),new Integer(75));
      forwardIndexMap.put(new Integer(39),new Integer(76));
      forwardIndexMap.put(new Integer(41),new Integer(77));
      forwardIndexMap.put(new Integer(40),new Integer(78));
      forwardIndexMap.put(new Integer(43),new Integer(79));
      forwardIndexMap.put(new Integer(42),new Integer(80));
      forwardIndexMap.put(new Integer(44),new Integer(81));
      forwardIndexMap.put(new Integer(45),new Integer(82));
      forwardIndexMap.put(new Integer(46),new Integer(83));
      forwardIndexMap.put(new Integer(48),new Integer(84));
      forwardIndexMap.put(new Integer(49),new Integer(85));
      forwardIndexMap.put(new Integer(50),new Integer(86));
      forwardIndexMap.put(new Integer(47),new Integer(87));
      forwardIndexMap.put(new Integer(51),new Integer(88));
      forwardIndexMap.put(new Integer(54),new Integer(89));
      forwardIndexMap.put(new Integer(89),new Integer(55));


      reverseIndexMap.clear();
      reverseIndexMap.put(new Integer(0), new Integer(52));
      reverseIndexMap.put(new Integer(1), new Integer(53));
      reverseIndexMap.put(new Integer(2), new Integer(55));
      reverseIndexMap.put(new Integer(3), new Integer(56));
      reverseIndexMap.put(new Integer(4), new Integer(57));
      reverseIndexMap.put(new Integer(5), new Integer(61));
      reverseIndexMap.put(new Integer(6), new Integer(60));
      reverseIndexMap.put(new Integer(7), new Integer(58));
      reverseIndexMap.put(new Integer(8), new Integer(59));
      reverseIndexMap.put(new Integer(9), new Integer(62));
      reverseIndexMap.put(new Integer(10), new Integer(64));
      reverseIndexMap.put(new Integer(11), new Integer(65));
      reverseIndexMap.put(new Integer(12), new Integer(63));
      reverseIndexMap.put(new Integer(13), new Integer(69));
      reverseIndexMap.put(new Integer(14), new Integer(67));
      reverseIndexMap.put(new Integer(15), new Integer(66));
      reverseIndexMap.put(new Integer(16), new Integer(70));
      reverseIndexMap.put(new Integer(17), new Integer(68));
      reverseIndexMap.put(new Integer(18), new Integer(73));
      reverseIndexMap.put(new Integer(19), new Integer(72));
      reverseIndexMap.put(new Integer(20), new Integer(71));
      reverseIndexMap.put(new Integer(21), new Integer(74));
      reverseIndexMap.put(new Integer(22), new Integer(78));
      reverseIndexMap.put(new Integer(23), new Integer(79));
      reverseIndexMap.put(new Integer(24), new Integer(75));
      reverseIndexMap.put(new Integer(25), new Integer(77));
      reverseIndexMap.put(new Integer(26), new Integer(76));
      reverseIndexMap.put(new Integer(27), new Integer(84));
      reverseIndexMap.put(new Integer(28), new Integer(81));
      reverseIndexMap.put(new Integer(29), new Integer(80));
      reverseIndexMap.put(new Integer(30), new Integer(82));
      reverseIndexMap.put(new Integer(31), new Integer(83));
      reverseIndexMap.put(new Integer(32), new Integer(85));
      reverseIndexMap.put(new Integer(33), new Integer(86));
      reverseIndexMap.put(new Integer(34), new Integer(87));
      reverseIndexMap.put(new Integer(35), new Integer(88));
      // Keys 36, 37 and 38, the display entries without offset text, map back to 2, 0 and 1.
      reverseIndexMap.put(new Integer(36), new Integer(2));
      reverseIndexMap.put(new Integer(37), new Integer(0));
      reverseIndexMap.put(new Integer(38), new Integer(1));
      reverseIndexMap.put(new Integer(39), new Integer(6));
      reverseIndexMap.put(new Integer(40), new Integer(3));
      reverseIndexMap.put(new Integer(41), new Integer(4));
      reverseIndexMap.put(new Integer(42), new Integer(5));
      reverseIndexMap.put(new Integer(43), new Integer(7));
      reverseIndexMap.put(new Integer(44), new Integer(8));
      reverseIndexMap.put(new Integer(45), new Integer(13));
      reverseIndexMap.put(new Integer(46), new Integer(10));
      reverseIndexMap.put(new Integer(47), new Integer(14));
      reverseIndexMap.put(new Integer(48), new Integer(15));
      reverseIndexMap.put(new Integer(49), new Integer(16));
      reverseIndexMap.put(new Integer(50), new Integer(17));
      reverseIndexMap.put(new Integer(51), new Integer(9));
      reverseIndexMap.put(new Integer(52), new Integer(11));
      reverseIndexMap.put(new Integer(53), new Integer(12));
      reverseIndexMap.put(new Integer(54), new Integer(18));
      reverseIndexMap.put(new Integer(55), new Integer(89));
      reverseIndexMap.put(new Integer(56), new Integer(19));
      reverseIndexMap.put(new Integer(57), new Integer(21));
      reverseIndexMap.put(new Integer(58), new Integer(24));
      reverseIndexMap.put(new Integer(59), new Integer(22));
      reverseIndexMap.put(new Integer(60), new Integer(20));
      reverseIndexMap.put(new Integer(61), new Integer(23));
      reverseIndexMap.put(new Integer(62), new Integer(25));
      reverseIndexMap.put(new Integer(63), new Integer(26));
      reverseIndexMap.put(new Integer(64), new Integer(28));
      reverseIndexMap.put(new Integer(65), new Integer(27));
      reverseIndexMap.put(new Integer(66), new Integer(32));
      reverseIndexMap.put(new Integer(67), new Integer(31));
      reverseIndexMap.put(new Integer(68), new Integer(29));
      reverseIndexMap.put(new Integer(69), new Integer(33));
      reverseIndexMap.put(new Integer(70), new Integer(34));
      reverseIndexMap.put(new Integer(71), new Integer(30));
      reverseIndexMap.put(new Integer(72), new Integer(35));
      reverseIndexMap.put(new Integer(73), new Integer(36));
      reverseIndexMap.put(new Integer(74), new Integer(37));
      reverseIndexMap.put(new Integer(75), new Integer(38));
      reverseIndexMap.put(new Integer(76), new Integer(39));
      reverseIndexMap.put(new Integer(77), new Integer(41));
      reverseIndexMap.put(new Integer(78), new Integer(40));
      reverseIndexMap.put(new Integer(79), new Integer(43));
      reverseIndexMap.put(new Integer(80), new Integer(42));
      reverseIndexMap.put(new Integer(81), new Integer(44));
      reverseIndexMap.put(new Integer(82), new Integer(45));
      reverseIndexMap.put(new Integer(83), new Integer(46));
      reverseIndexMap.put(new Integer(84), new Integer(48));
      reverseIndexMap.put(new Integer(85), new Integer(49));
      reverseIndexMap.put(new Integer(86), new Integer(50));
      reverseIndexMap.put(new Integer(87), new Integer(47));
      reverseIndexMap.put(new Integer(88), new Integer(51));
      reverseIndexMap.put(new Integer(89), new Integer(54));
  }
}
