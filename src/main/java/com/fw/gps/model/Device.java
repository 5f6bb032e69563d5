package com.fw.gps.model;

public class Device {
}
