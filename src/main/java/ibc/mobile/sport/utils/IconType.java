/*
 * Maps the icon name stored for a POI to the drawable that draws it. Each constant pairs a
 * lowercase name with a drawable of the same name. fromName is the only lookup: it goes through
 * the constants in declaration order and returns the drawable id of the first exact match. An
 * unknown, empty or null name falls back to MARKER's drawable, so callers always get a usable id.
 */
package ibc.mobile.sport.utils;

import ibc.mobile.sport.R;

/**
 * Iconos de POI: el nombre guardado en waypoint.icon es el nombre del drawable (los mismos de
 * IconDialogFragment). Un nombre desconocido o vacío usa el marcador por defecto.
 */
public enum IconType {
    /**
     * MARKER is also the fallback in fromName, so removing or renaming it breaks every lookup that
     * finds no match.
     */
    MARKER("marker", R.drawable.marker),
    ANCHORAGE("anchorage", R.drawable.anchorage),
    DOME("dome", R.drawable.dome),
    LIGHT("light", R.drawable.light),
    OBSTRUCTION("obstruction", R.drawable.obstruction),
    PILOT("pilot", R.drawable.pilot),
    PNA("pna", R.drawable.pna),
    POLO("polo", R.drawable.polo),
    POST("post", R.drawable.post),
    PROHIBITION("prohibition", R.drawable.prohibition),
    ROCK("rock", R.drawable.rock),
    ROCKA("rocka", R.drawable.rocka),
    ROCKC("rockc", R.drawable.rockc),
    TOWER("tower", R.drawable.tower),
    WRECKD("wreckd", R.drawable.wreckd),
    WRECKS("wrecks", R.drawable.wrecks),
    YACHTPORT("yachtport", R.drawable.yachtport),
    BAMC("bamc", R.drawable.bamc),
    BAMCT("bamct", R.drawable.bamct),
    BAMLAM("bamlam", R.drawable.bamlam),
    BAMLAMT("bamlamt", R.drawable.bamlamt),
    BAMNAMCT("bamnamct", R.drawable.bamnamct),
    BAMNAMLBT("bamnamlbt", R.drawable.bamnamlbt),
    BAMNCT("bamnct", R.drawable.bamnct),
    BAMNLBT("bamnlbt", R.drawable.bamnlbt),
    BNAMCT("bnamct", R.drawable.bnamct),
    BNAMLBT("bnamlbt", R.drawable.bnamlbt),
    BNAMNCT("bnamnct", R.drawable.bnamnct),
    BNAMNLBT("bnamnlbt", R.drawable.bnamnlbt),
    BNC("bnc", R.drawable.bnc),
    BNLB("bnlb", R.drawable.bnlb),
    BNRNCT("bnrnct", R.drawable.bnrnct),
    BNRNLBT("bnrnlbt", R.drawable.bnrnlbt),
    BRBCT("brbct", R.drawable.brbct),
    BRBLB("brblb", R.drawable.brblb),
    BRBLBT("brblbt", R.drawable.brblbt),
    BRC("brc", R.drawable.brc),
    BRCT("brct", R.drawable.brct),
    BRLR("brlr", R.drawable.brlr),
    BRLRT("brlrt", R.drawable.brlrt),
    BRVRC("brvrc", R.drawable.brvrc),
    BRVRCT("brvrct", R.drawable.brvrct),
    BRVRLR("brvrlr", R.drawable.brvrlr),
    BRVRLRT("brvrlrt", R.drawable.brvrlrt),
    BVC("bvc", R.drawable.bvc),
    BVCT("bvct", R.drawable.bvct),
    BVLV("bvlv", R.drawable.bvlv),
    BVLVT("bvlvt", R.drawable.bvlvt),
    BVRVC("bvrvc", R.drawable.bvrvc),
    BVRVCT("bvrvct", R.drawable.bvrvct),
    BVRVLV("bvrvlv", R.drawable.bvrvlv),
    BVRVLVT("bvrvlvt", R.drawable.bvrvlvt),
    BZAMC("bzamc", R.drawable.bzamc),
    BZAMCT("bzamct", R.drawable.bzamct),
    BZAMLAM("bzamlam", R.drawable.bzamlam),
    BZAMLAMT("bzamlamt", R.drawable.bzamlamt),
    BZBC("bzbc", R.drawable.bzbc),
    BZBLB("bzblb", R.drawable.bzblb),
    BZBRC("bzbrc", R.drawable.bzbrc),
    BZBRCT("bzbrct", R.drawable.bzbrct),
    BZBRLB("bzbrlb", R.drawable.bzbrlb),
    BZBRLBT("bzbrlbt", R.drawable.bzbrlbt),
    BZBVC("bzbvc", R.drawable.bzbvc),
    BZBVCT("bzbvct", R.drawable.bzbvct),
    BZBVLB("bzbvlb", R.drawable.bzbvlb),
    BZBVLBT("bzbvlbt", R.drawable.bzbvlbt),
    BZNC("bznc", R.drawable.bznc),
    BZNLB("bznlb", R.drawable.bznlb),
    BZNRNCT("bznrnct", R.drawable.bznrnct),
    BZNRNLBT("bznrnlbt", R.drawable.bznrnlbt),
    BZRC("bzrc", R.drawable.bzrc),
    BZRCT("bzrct", R.drawable.bzrct),
    BZRLR("bzrlr", R.drawable.bzrlr),
    BZRLRT("bzrlrt", R.drawable.bzrlrt),
    BZRVRC("bzrvrc", R.drawable.bzrvrc),
    BZRVRCT("bzrvrct", R.drawable.bzrvrct),
    BZRVRLR("bzrvrlr", R.drawable.bzrvrlr),
    BZRVRLRT("bzrvrlrt", R.drawable.bzrvrlrt),
    BZVC("bzvc", R.drawable.bzvc),
    BZVCT("bzvct", R.drawable.bzvct),
    BZVLV("bzvlv", R.drawable.bzvlv),
    BZVLVT("bzvlvt", R.drawable.bzvlvt),
    BZVRVC("bzvrvc", R.drawable.bzvrvc),
    BZVRVCT("bzvrvct", R.drawable.bzvrvct),
    BZVRVLV("bzvrvlv", R.drawable.bzvrvlv),
    BZVRVLVT("bzvrvlvt", R.drawable.bzvrvlvt);

    /**
     * The stored text compared in fromName; it must equal the saved waypoint.icon value exactly,
     * including case.
     */
    private final String iconName;
    /**
     * Resource id from the generated R class; its value can change between builds, so only the
     * name should ever be persisted.
     */
    private final int drawableId;

    IconType(String name, int drawableId) {
        this.iconName = name;
        this.drawableId = drawableId;
    }

    /**
     * Returns an int drawable id, not the enum constant. For example, "rock" gives
     * R.drawable.rock, while "Rock", "" or null give R.drawable.marker, because equals is
     * case-sensitive and equals(null) is false.
     */
    public static int fromName(String name) {
        // values() returns a fresh copy of the array on each call, so each lookup allocates and
        // scans all constants in declaration order. The cost grows with the number of constants.
        for (IconType type : values()) {
            if (type.iconName.equals(name)) {
                return type.drawableId;
            }
        }
        return MARKER.drawableId;
    }
}
