package ibc.mobile.sport.models;

/**
 * A preset AIS Wi-Fi receiver: brand, model, drawable name of its picture, address and port.
 * An empty model marks the placeholder row.
 */
public class AisDeviceModel {

    private String brand;
    private String model;
    private String image;
    private String ip;
    private Integer port;

    public AisDeviceModel(String brand, String model, String ip, Integer port) {
        this(brand, model, "", ip, port);
    }

    public AisDeviceModel(String brand, String model, String image, String ip, Integer port) {
        this.brand = brand;
        this.model = model;
        this.image = image;
        this.ip = ip;
        this.port = port;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getImage() {
        return image;
    }

    public String getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Shown by the spinner's closed view.
     */
    @Override
    public String toString() {
        return (brand + " " + model).trim();
    }
}
