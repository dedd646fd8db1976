package com.samsung.android.app.scharm.health.structure;

/**
 * The user profile S Health sends or the app keeps: gender 0 for a man and 1 for a woman, height
 * in cm and weight in kg. A value of -1 marks a part the message did not carry.
 */
public class Profile {

    private int gender;
    private int height;
    private int weight;

    /**
     * No range is checked, so -1 passes through unchanged. Profile(1, 165, -1) is a woman of 165
     * cm whose weight the message did not carry.
     */
    public Profile(int gender, int height, int weight) {
        this.gender = gender;
        this.height = height;
        this.weight = weight;
    }

    public int getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return "Profile [gender=" + gender + ", height=" + height + ", weight=" + weight + "]";
    }
}
