/*
 * Gson model for a group with an _id, a grupo string and untyped descripcion and avatar fields,
 * which take whatever JSON value appears there: string, number, map or list.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Group {

    @SerializedName("_id")
    @Expose
    private Integer id;
    @SerializedName("grupo")
    @Expose
    private String grupo;
    @SerializedName("descripcion")
    @Expose
    private Object descripcion;
    @SerializedName("avatar")
    @Expose
    private Object avatar;


    /**
     * Sets only grupo and avatar; id and descripcion stay null until set or filled from JSON. The
     * avatar String goes into an Object field, so getAvatar callers must cast it back.
     */
    public Group(String grupo, String avatar){
        this.grupo = grupo;
        this.avatar = avatar;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public Object getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(Object descripcion) {
        this.descripcion = descripcion;
    }

    public Object getAvatar() {
        return avatar;
    }

    public void setAvatar(Object avatar) {
        this.avatar = avatar;
    }

}
