"""Kernel servers of the API node: user code raises DkuCustomApiException to answer with its own HTTP status."""


class DkuCustomApiException(Exception):
    def __init__(self, message, http_code=500):
        super().__init__(message)
        self.message = message
        self.http_code = http_code
