package com.daltetra.lambda.endpoints.predictcommon;

public interface PredictionStep {
}
