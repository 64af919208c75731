/*
 * Holds one game's row as six strings, set one by one through setters and read back through
 * getters; nothing parses or checks them, so results and times keep whatever text the caller
 * stores.
 */
package com.synerix.king.Models;

/**
 * One game of the dashboard's result lists: its name, today's and yesterday's results, the
 * result time and the play window.
 */
public class GameResultsModel {
    /**
     * Each field stays null until its setter runs, and its getter returns null before that, so a
     * caller reading a partly filled row must allow for null.
     */
    String gamename, result, result2, time, playStartTime, playEndTime;

    public String getGamename() {
        return gamename;
    }

    public void setGamename(String gamename) {
        this.gamename = gamename;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult2() {
        return result2;
    }

    public void setResult2(String result2) {
        this.result2 = result2;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPlayStartTime() {
        return playStartTime;
    }

    public void setPlayStartTime(String playStartTime) {
        this.playStartTime = playStartTime;
    }

    public String getPlayEndTime() {
        return playEndTime;
    }

    public void setPlayEndTime(String playEndTime) {
        this.playEndTime = playEndTime;
    }
}
