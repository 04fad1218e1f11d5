package com.velvevo.src.feature.transform;

public class SrcFeatureTransform {
}
