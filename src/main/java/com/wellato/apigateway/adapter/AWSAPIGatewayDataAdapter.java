package com.wellato.apigateway.adapter;

public class AWSAPIGatewayDataAdapter {
}
