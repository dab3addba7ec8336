<html><head><title>Licence expired</title></head>
<body><h1>Licence expired</h1><p>The evaluation licence of this server has expired. The admin console is not available.</p></body></html>
