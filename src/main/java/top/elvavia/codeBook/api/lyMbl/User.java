package top.elvavia.codeBook.api.lyMbl;

/**
 * The account a token belongs to, as the platform decodes it from the cookie.
 */
public class User {
    private final int id;
    private final String acc;
    private final String name;

    public User(int id, String acc, String name) {
        this.id = id;
        this.acc = acc;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getAcc() {
        return acc;
    }

    public String getName() {
        return name;
    }
}
