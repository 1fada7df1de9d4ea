/*
 * Built from the activation data and later round-tripped through Gson, with setGroups replacing
 * the group list after construction.
 */
package ibc.mobile.sport.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Perfil del usuario activado; se guarda como JSON (Gson) en profilePrefs/profile_json.
 */
public class ProfileModel {

    private String email;
    private String name;
    private String phone;
    private String token;
    /**
     * The class has no no-arg constructor, so Gson creates it without running any constructor and
     * this initializer is skipped. A saved JSON lacking groups therefore reads back with groups
     * null.
     */
    private List<Group> groups = new ArrayList<>();

    public ProfileModel(String email, String name, String phone, String token) {
        this.email = email;
        this.name = name;
        this.phone = phone;
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }
}
