/*
 * Holds the values of one pipe section: material language key, length, diameter index, acoustic
 * velocity and a material-name lock flag. It also holds a random UUID that is set once at
 * construction. updatePipeSection overwrites every value except the UUID, so the section keeps its
 * identity across edits, and equals and hashCode rely on the UUID alone. Each property getter
 * wraps the current value in a newly created JavaFX property, so the returned property is not
 * linked to the field in either direction.
 */
package de.zenlara.local400.model.pipe;

import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PipeSection {
    private String materialLanguageKey;
    private float length;
    private int diameterIndex;
    private int acousticVelocity;
    private boolean lockMaterialName;
    //  Eindeutige ID (nicht änderbar)
    private String uuid;


    public PipeSection(String materialLanguageKey, float length, int diameterIndex, int acousticVelocity, boolean lockMaterialName) {
        this.materialLanguageKey = materialLanguageKey;
        this.length = length;
        this.diameterIndex = diameterIndex;
        this.acousticVelocity = acousticVelocity;
        this.lockMaterialName = lockMaterialName;

        // Generated once here and never reassigned; two sections with identical values still get
        // different ids and are therefore not equal.
        this.uuid = UUID.randomUUID().toString();
    }


    /**
     * Replaces all editable values but keeps the uuid, so a section already stored in a list or
     * hash-based set is still found by equals and hashCode after editing.
     */
    public void updatePipeSection(String materialLanguageKey, float length, int diameterIndex, int acousticVelocity, boolean lockMaterialName) {
        this.materialLanguageKey = materialLanguageKey;
        this.length = length;
        this.diameterIndex = diameterIndex;
        this.acousticVelocity = acousticVelocity;
        this.lockMaterialName = lockMaterialName;
    }


    public String getMaterialLanguageKey() {
        return materialLanguageKey;
    }

    public float getLength() {
        return length;
    }

    public int getDiameterIndex() {
        return diameterIndex;
    }

    public int getAcousticVelocity() {
        return acousticVelocity;
    }

    public boolean isLockMaterialName() {
        return lockMaterialName;
    }

    public String getUuid() {
        return uuid;
    }


    /* **********************************************************
     * Für Properties
     * ********************************************************** */
    public StringProperty getMaterialProperty() {
        // Each call builds a new property from the current value; editing it does not change this
        // section, and later updates do not reach properties returned earlier.
        return new SimpleStringProperty(getMaterialLanguageKey());
    }

    public SimpleDoubleProperty getLengthProperty() {
        return new SimpleDoubleProperty(length);
    }

    public SimpleIntegerProperty getDiameterProperty() {
        return new SimpleIntegerProperty(diameterIndex);
    }

    public SimpleIntegerProperty getAcousticVelocityProperty() {
        return new SimpleIntegerProperty(acousticVelocity);
    }

    public SimpleBooleanProperty getLockMaterialNameProperty() {
        return new SimpleBooleanProperty(lockMaterialName);
    }

    public StringProperty getUuidProperty() {
        return new SimpleStringProperty(uuid);
    }


    /* **********************************************************
     * Überschriebene Methoden
     * ********************************************************** */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PipeSection that = (PipeSection) o;
        // Only the uuid is compared, so sections with different values but the same uuid count as
        // equal.
        return uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        // Derived from uuid alone, matching equals, and stays stable when updatePipeSection
        // changes the other fields.
        return Objects.hash(uuid);
    }
}
