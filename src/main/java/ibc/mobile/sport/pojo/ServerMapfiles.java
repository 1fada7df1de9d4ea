/*
 * Wraps the server_mapfiles JSON array as a list of ServerMapfile and renders itself as JSON in
 * toString.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerMapfiles {

    @SerializedName("server_mapfiles")
    @Expose
    private List<ServerMapfile> serverMapfiles = null;

    public List<ServerMapfile> getServerMapfiles() {
        return serverMapfiles;
    }

    public void setServerMapfiles(List<ServerMapfile> serverMapfiles) {
        this.serverMapfiles = serverMapfiles;
    }

    @Override
    public String toString() {
        // A plain Gson ignores @Expose, so each entry's unannotated downloading and checked flags
        // appear in the output as well.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
