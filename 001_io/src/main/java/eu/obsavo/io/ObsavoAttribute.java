package eu.obsavo.io;

import java.util.Objects;

/**
 * One column of the parsed data: its name, type and role.
 */
public class ObsavoAttribute {
    private final String name;
    private final String type;
    private final String role;

    /**
     * Creates an attribute.
     *
     * @param name the column name
     * @param type the column type
     * @param role the column role
     */
    public ObsavoAttribute(String name, String type, String role) {
        this.name = name;
        this.type = type;
        this.role = role;
    }

    /**
     * Creates a copy of the given attribute.
     *
     * @param attribute the attribute to copy
     */
    public ObsavoAttribute(ObsavoAttribute attribute) {
        this(attribute.name, attribute.type, attribute.role);
    }

    /**
     * @return the column name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the column type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the column role
     */
    public String getRole() {
        return role;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObsavoAttribute that = (ObsavoAttribute) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(type, that.type) &&
                Objects.equals(role, that.role);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, role);
    }
}
