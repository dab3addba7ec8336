<html><head><title>Licence expired</title></head>
<body><h1>Licence expired</h1><p>The evaluation licence of this server has expired.</p></body></html>
