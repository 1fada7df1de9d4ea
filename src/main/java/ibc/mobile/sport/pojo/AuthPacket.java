/*
 * Gson builds this from JSON as the reply to an activation call: a state code, the account
 * identity and token, price fields and the user's groups. There are only getters, so every value
 * comes from deserialization.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Respuesta de /activaciones/auth y /activaciones/activate. state: 0 = no activado, 1 = válido.
 */
public class AuthPacket {

    @SerializedName("state")
    @Expose
    private Integer state;
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("contact_phone")
    @Expose
    private String contactPhone;
    /**
     * Both amounts are strings while discountPercent is an Integer, so any price arithmetic needs
     * parsing first, and a missing key leaves the Integer null.
     */
    @SerializedName("base_amount")
    @Expose
    private String baseAmount;
    @SerializedName("discount_percent")
    @Expose
    private Integer discountPercent;
    @SerializedName("final_amount")
    @Expose
    private String finalAmount;
    /**
     * The implicit no-arg constructor lets Gson run this initializer, so getGroups returns an
     * empty list rather than null when the reply omits the groups key.
     */
    @SerializedName("groups")
    @Expose
    private List<Group> groups = new ArrayList<>();

    public Integer getState() {
        return state;
    }

    public Integer getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getBaseAmount() {
        return baseAmount;
    }

    public Integer getDiscountPercent() {
        return discountPercent;
    }

    public String getFinalAmount() {
        return finalAmount;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
